package com.example.teammanagement.perf;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

/**
 * Shared named caches. The provider is chosen on first use: Quantified's cache, over the local one,
 * when Quantified is loaded, else the local in-memory cache.
 */
public final class Perf {
    private static final AtomicReference<PerfProvider> PROVIDER = new AtomicReference<>();

    private Perf() {
    }

    /**
     * A ttl of 0 or less means entries never expire and becomes Duration.ZERO, the same "no limit"
     * reading that a maxEntries of 0 has.
     */
    static Duration ttlDuration(long ttlMillis) {
        return ttlMillis > 0 ? Duration.ofMillis(ttlMillis) : Duration.ZERO;
    }

    public static <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        return provider().cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
    }

    public static void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        provider().cachePut(cacheName, key, ttlMillis, maxEntries, value);
    }

    /**
     * Drops the provider with its local entries, so the next call chooses again.
     */
    public static void clear() {
        PROVIDER.set(null);
    }

    private static PerfProvider provider() {
        PerfProvider existing = PROVIDER.get();
        if (existing != null) {
            return existing;
        }
        PerfProvider created = createProvider();
        return PROVIDER.compareAndSet(null, created) ? created : PROVIDER.get();
    }

    private static PerfProvider createProvider() {
        PerfProvider local = new LocalProvider();
        try {
            if (ModList.get().isLoaded("quantified")) {
                return new PerfQuantifiedReflectiveProvider(local);
            }
        } catch (Throwable ignored) {
            // A missing mod list or Quantified API leaves the local provider.
        }
        return local;
    }

    /**
     * One insertion-ordered map per cache name. Writing a key makes it the newest; beyond
     * maxEntries (when above 0) the oldest go first. Null values are not stored.
     */
    private static final class LocalProvider implements PerfProvider {
        private final Map<String, Map<String, Entry>> caches = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
            Map<String, Entry> cache = caches.computeIfAbsent(cacheName, name -> new LinkedHashMap<>());
            synchronized (cache) {
                Entry entry = cache.get(key);
                if (entry != null && !entry.expired(System.nanoTime())) {
                    return (T) entry.value();
                }
            }
            // The loader runs outside the lock; two callers that miss together may both load.
            T value = loader.get();
            cachePut(cacheName, key, ttlMillis, maxEntries, value);
            return value;
        }

        @Override
        public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
            if (value == null) {
                return;
            }
            Map<String, Entry> cache = caches.computeIfAbsent(cacheName, name -> new LinkedHashMap<>());
            long now = System.nanoTime();
            synchronized (cache) {
                cache.remove(key);
                cache.put(key, new Entry(value, now, TimeUnit.MILLISECONDS.toNanos(Math.max(0L, ttlMillis))));
                cache.values().removeIf(entry -> entry.expired(now));
                Iterator<Entry> oldestFirst = cache.values().iterator();
                while (maxEntries > 0 && cache.size() > maxEntries) {
                    oldestFirst.next();
                    oldestFirst.remove();
                }
            }
        }
    }

    /**
     * A ttl of 0 nanoseconds never expires.
     */
    private record Entry(Object value, long storedNanos, long ttlNanos) {
        boolean expired(long nowNanos) {
            return ttlNanos > 0 && nowNanos - storedNanos >= ttlNanos;
        }
    }
}
