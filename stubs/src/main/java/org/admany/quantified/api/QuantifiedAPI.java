// Stand-in for the optional Quantified mod's API: registration, pooled compute, parallel ranges, named caches.
package org.admany.quantified.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Work runs on one pool of daemon threads over a queue of 256; a full queue refuses new work with
 * RejectedExecutionException, as a bounded pool does. Calls for a mod id that never called
 * registerV2 throw IllegalStateException.
 */
public final class QuantifiedAPI {
    private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            THREADS, THREADS, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(256), runnable -> {
                Thread thread = new Thread(runnable, "quantified-worker");
                thread.setDaemon(true);
                return thread;
            });
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, Entry>> CACHES = new ConcurrentHashMap<>();

    private QuantifiedAPI() {
    }

    public static void registerV2(String modId) {
        REGISTERED.add(modId);
    }

    public static ComputeRequest compute(String modId, String name) {
        checkRegistered(modId);
        return new ComputeRequest();
    }

    public static ParallelRequest parallel(String modId, String name) {
        checkRegistered(modId);
        return new ParallelRequest();
    }

    /**
     * Requests with the same mod id and name share one store.
     */
    public static CacheRequest cache(String modId, String name) {
        checkRegistered(modId);
        return new CacheRequest(CACHES.computeIfAbsent(modId + ":" + name, id -> new LinkedHashMap<>()));
    }

    private static void checkRegistered(String modId) {
        if (!REGISTERED.contains(modId)) {
            throw new IllegalStateException("Mod not registered with Quantified: " + modId);
        }
    }

    public static final class ComputeRequest {
        private Supplier<?> work;

        // All work already runs in the background on the CPU pool, so these two only return the request.
        public ComputeRequest background() {
            return this;
        }

        public ComputeRequest cpuOnly() {
            return this;
        }

        public ComputeRequest work(Supplier<?> work) {
            this.work = work;
            return this;
        }

        public CompletableFuture<Object> submit() {
            return CompletableFuture.supplyAsync(work::get, POOL);
        }
    }

    public static final class ParallelRequest {
        private int startInclusive;
        private int endExclusive;
        private IntFunction<?> mapper;

        public ParallelRequest range(int startInclusive, int endExclusive) {
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            return this;
        }

        public ParallelRequest map(IntFunction<?> mapper) {
            this.mapper = mapper;
            return this;
        }

        /**
         * Splits the range into at most one slice per thread and joins the slices in order; an
         * empty or reversed range gives an empty list.
         */
        public CompletableFuture<List<Object>> submit() {
            int size = Math.max(0, endExclusive - startInclusive);
            int slices = Math.min(size, THREADS);
            List<CompletableFuture<List<Object>>> parts = new ArrayList<>();
            for (int slice = 0; slice < slices; slice++) {
                int from = startInclusive + (int) ((long) size * slice / slices);
                int to = startInclusive + (int) ((long) size * (slice + 1) / slices);
                parts.add(CompletableFuture.supplyAsync(() -> {
                    List<Object> values = new ArrayList<>();
                    for (int i = from; i < to; i++) {
                        values.add(mapper.apply(i));
                    }
                    return values;
                }, POOL));
            }
            return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
                List<Object> values = new ArrayList<>(size);
                parts.forEach(part -> values.addAll(part.join()));
                return values;
            });
        }
    }

    /**
     * A ttl of zero never expires and a maxEntries of 0 has no limit; beyond the limit the oldest
     * written entries go first. Null values are not stored.
     */
    public static final class CacheRequest {
        private final Map<String, Entry> store;
        private Duration ttl = Duration.ZERO;
        private long maxEntries;

        private CacheRequest(Map<String, Entry> store) {
            this.store = store;
        }

        public CacheRequest ttl(Duration ttl) {
            this.ttl = ttl;
            return this;
        }

        public CacheRequest maxEntries(long maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

        public Object get(String key, Supplier<?> loader) {
            synchronized (store) {
                Entry entry = store.get(key);
                if (entry != null && !entry.expired(System.nanoTime())) {
                    return entry.value();
                }
            }
            Object value = loader.get();
            put(key, value);
            return value;
        }

        public void put(String key, Object value) {
            if (value == null) {
                return;
            }
            long now = System.nanoTime();
            synchronized (store) {
                store.remove(key);
                store.put(key, new Entry(value, now, ttl.isNegative() ? 0L : ttl.toNanos()));
                store.values().removeIf(entry -> entry.expired(now));
                Iterator<Entry> oldestFirst = store.values().iterator();
                while (maxEntries > 0 && store.size() > maxEntries) {
                    oldestFirst.next();
                    oldestFirst.remove();
                }
            }
        }
    }

    private record Entry(Object value, long storedNanos, long ttlNanos) {
        boolean expired(long nowNanos) {
            return ttlNanos > 0 && nowNanos - storedNanos >= ttlNanos;
        }
    }
}
