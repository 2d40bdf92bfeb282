/*
 * Cache provider that forwards cacheGet and cachePut to the Quantified API through reflection, and
 * hands the same call to a fallback PerfProvider whenever anything fails. The constructor resolves
 * two API shapes: a builder chain (cache, then ttl and maxEntries, then get or put) and the legacy
 * static getCached and putCached. Construction fails unless at least one shape is fully present.
 * Before each cache call, the calling thread registers the mod id once, tracked through a
 * ThreadLocal. The builder chain is preferred when its methods resolved.
 */
package com.example.teammanagement.perf;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Supplier;

final class PerfQuantifiedReflectiveProvider implements PerfProvider {
    private final PerfProvider fallback;
    /**
     * Per-thread flag, so each new thread registers on its own first cache call.
     */
    private final ThreadLocal<Boolean> registeredOnThread = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final Class<?> quantifiedApiClass;
    private final Method registerV2Method;
    private final Method legacyRegisterMethod;
    private final Method getCachedMethod;
    private final Method putCachedMethod;
    private final Method cacheRequestMethod;
    private final Method cacheTtlMethod;
    private final Method cacheMaxEntriesMethod;
    private final Method cacheGetMethod;
    private final Method cachePutMethod;

    PerfQuantifiedReflectiveProvider(PerfProvider fallback) throws Exception {
        this.fallback = fallback;
        // Throws when the class is absent, which makes construction fail.
        this.quantifiedApiClass = Class.forName("org.admany.quantified.api.QuantifiedAPI");

        // Both registration lookups are optional; if neither resolves, cache calls proceed without
        // registering.
        Method registerV2 = null;
        Method legacyRegister = null;
        try {
            registerV2 = quantifiedApiClass.getMethod("registerV2", String.class);
        } catch (Throwable ignored) {
            registerV2 = null;
        }
        try {
            legacyRegister = quantifiedApiClass.getMethod("register", String.class);
        } catch (Throwable ignored) {
            legacyRegister = null;
        }
        this.registerV2Method = registerV2;
        this.legacyRegisterMethod = legacyRegister;

        Method cacheMethod = null;
        Method ttlMethod = null;
        Method maxEntriesMethod = null;
        Method requestGetMethod = null;
        Method requestPutMethod = null;
        // The builder lookups are all-or-nothing: if any one of them is missing, all five are
        // nulled, so a partly resolved chain is never used.
        try {
            cacheMethod = quantifiedApiClass.getMethod("cache", String.class, String.class);
            // The request methods are looked up on the declared return type of cache, with no
            // instance created.
            Class<?> cacheRequestClass = cacheMethod.getReturnType();
            ttlMethod = cacheRequestClass.getMethod("ttl", Duration.class);
            maxEntriesMethod = cacheRequestClass.getMethod("maxEntries", long.class);
            requestGetMethod = cacheRequestClass.getMethod("get", String.class, Supplier.class);
            requestPutMethod = cacheRequestClass.getMethod("put", String.class, Object.class);
        } catch (Throwable ignored) {
            cacheMethod = null;
            ttlMethod = null;
            maxEntriesMethod = null;
            requestGetMethod = null;
            requestPutMethod = null;
        }
        this.cacheRequestMethod = cacheMethod;
        this.cacheTtlMethod = ttlMethod;
        this.cacheMaxEntriesMethod = maxEntriesMethod;
        this.cacheGetMethod = requestGetMethod;
        this.cachePutMethod = requestPutMethod;

        Method legacyGet = null;
        Method legacyPut = null;
        try {
            legacyGet = quantifiedApiClass.getMethod(
                    "getCached", String.class, String.class, Supplier.class, Duration.class, long.class, boolean.class);
        } catch (Throwable ignored) {
            legacyGet = null;
        }
        try {
            legacyPut = quantifiedApiClass.getMethod(
                    "putCached", String.class, String.class, Object.class, Duration.class, long.class, boolean.class);
        } catch (Throwable ignored) {
            legacyPut = null;
        }
        this.getCachedMethod = legacyGet;
        this.putCachedMethod = legacyPut;

        // The builder factory alone is enough; otherwise both legacy methods are needed, so
        // getCached present but putCached missing still throws.
        if (cacheRequestMethod == null && (getCachedMethod == null || putCachedMethod == null)) {
            throw new NoSuchMethodException("No supported Quantified cache API found");
        }
    }

    private void ensureRegisteredOnThisThread() {
        // Registration is tracked per calling thread.
        Boolean already = registeredOnThread.get();
        // The flag is set only after a successful invoke, so a failed registration is retried on
        // the next call.
        if (already != null && already) {
            return;
        }

        try {
            boolean didRegister = false;
            if (registerV2Method != null) {
                registerV2Method.invoke(null, "teammanagement");
                didRegister = true;
            } else if (legacyRegisterMethod != null) {
                legacyRegisterMethod.invoke(null, "teammanagement");
                didRegister = true;
            }
            if (didRegister) {
                registeredOnThread.set(Boolean.TRUE);
            }
        } catch (Throwable t) {
            // The wrapped exception is caught by cacheGet or cachePut, which then route to the
            // fallback.
            throw new RuntimeException(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader) {
        try {
            ensureRegisteredOnThisThread();
            Duration ttl = Perf.ttlDuration(ttlMillis);
            // Negative maxEntries is clamped before being widened to long; for example, -5 becomes
            // 0.
            long max = Math.max(0L, maxEntries);
            if (cacheRequestMethod != null && cacheGetMethod != null) {
                Object request = newCacheRequest(cacheName, ttl, max);
                return (T) cacheGetMethod.invoke(request, key, loader);
            }
            // Legacy path; the trailing false is passed through unchanged.
            return (T) getCachedMethod.invoke(null, cacheName, key, loader, ttl, max, false);
        } catch (Throwable t) {
            return fallback.cacheGet(cacheName, key, ttlMillis, maxEntries, loader);
        }
    }

    @Override
    public void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value) {
        // Null values are dropped and reach neither Quantified nor the fallback.
        if (value == null) {
            return;
        }
        try {
            ensureRegisteredOnThisThread();
            Duration ttl = Perf.ttlDuration(ttlMillis);
            long max = Math.max(0L, maxEntries);
            if (cacheRequestMethod != null && cachePutMethod != null) {
                Object request = newCacheRequest(cacheName, ttl, max);
                cachePutMethod.invoke(request, key, value);
                return;
            }
            putCachedMethod.invoke(null, cacheName, key, value, ttl, max, false);
        } catch (Throwable t) {
            fallback.cachePut(cacheName, key, ttlMillis, maxEntries, value);
        }
    }

    /**
     * A new request is built on every call, and each builder step's return value replaces request,
     * because that result is what the next step acts on.
     */
    private Object newCacheRequest(String cacheName, Duration ttl, long maxEntries) throws Exception {
        Object request = cacheRequestMethod.invoke(null, "teammanagement", cacheName);
        if (cacheTtlMethod != null) {
            request = cacheTtlMethod.invoke(request, ttl);
        }
        if (cacheMaxEntriesMethod != null) {
            request = cacheMaxEntriesMethod.invoke(request, maxEntries);
        }
        return request;
    }
}
