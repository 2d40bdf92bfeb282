package com.example.teammanagement.perf;

import java.util.function.Supplier;

/**
 * A named cache with a time to live and an entry limit per call.
 */
interface PerfProvider {
    /**
     * Returns the cached value for key, or runs the loader and caches what it returns.
     */
    <T> T cacheGet(String cacheName, String key, long ttlMillis, int maxEntries, Supplier<T> loader);

    void cachePut(String cacheName, String key, long ttlMillis, int maxEntries, Object value);
}
