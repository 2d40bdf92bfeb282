/*
 * Routes side work either to inline execution or to a lazily created shared executor, depending on
 * config. When perf or async execution is off, or the config can't be read, submit and mapRange
 * run the work on the caller's thread and return an already-completed future. Otherwise the work
 * goes to one shared executor, built on first use. That executor is a QuantifiedPerfTaskExecutor
 * wrapping a local bounded executor when config allows it, the "quantified" mod is loaded and its
 * API resolves; in every other case it is the local executor itself. A separately cached local
 * executor serves submitLocal, and clear shuts both down so the next call rebuilds them from
 * current config.
 */
package com.example.teammanagement.perf;

import com.example.teammanagement.config.TeamConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModList;

/**
 * Shared safe execution facade for team-management side work.
 *
 * <p>The default path is a local bounded queue. Quantified is only used as an optional
 * acceleration provider when it is actually loaded and reflection can find its API.</p>
 */
public final class PerfExecutor {
    /**
     * Returned by stats() while async execution is off, so callers get a zeroed snapshot without
     * any executor being built.
     */
    private static final PerfExecutorStats DISABLED_STATS =
            new PerfExecutorStats("disabled", 0L, 0L, 0L, 0L, 0);
    /**
     * Null until the first async submit, mapRange or stats call, and null again after clear().
     */
    private static final AtomicReference<PerfTaskExecutor> EXECUTOR = new AtomicReference<>();
    /**
     * Used only by submitLocal and diagnosticsLine; it is a different instance from the local
     * executor built inside createExecutor.
     */
    private static final AtomicReference<PerfTaskExecutor> LOCAL_EXECUTOR = new AtomicReference<>();

    private PerfExecutor() {
    }

    /**
     * Null work produces a future failed with NullPointerException instead of a thrown exception.
     */
    public static <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        if (work == null) {
            CompletableFuture<T> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("work"));
            return failedFuture;
        }
        // Inline path: the supplier runs on the caller thread, and anything it throws, errors
        // included, ends up in the returned future.
        if (!asyncEnabled()) {
            try {
                return CompletableFuture.completedFuture(work.get());
            } catch (Throwable t) {
                CompletableFuture<T> failedFuture = new CompletableFuture<>();
                failedFuture.completeExceptionally(t);
                return failedFuture;
            }
        }
        return executor().submit(taskName, work);
    }

    /**
     * Unlike submit, this never checks asyncEnabled, so work is queued even when perf is turned
     * off in config.
     */
    public static <T> CompletableFuture<T> submitLocal(String taskName, Supplier<T> work) {
        if (work == null) {
            return CompletableFuture.failedFuture(new NullPointerException("work"));
        }
        // Always runs on the local bounded worker, independent of the Quantified executor.
        return localExecutor().submit(taskName, work);
    }

    /**
     * Indices are mapped from start up to end minus one; for example, start 2 and end 5 applies
     * mapper to 2, 3 and 4, while start >= end yields an empty list.
     */
    public static <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    ) {
        if (mapper == null) {
            CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
            failedFuture.completeExceptionally(new NullPointerException("mapper"));
            return failedFuture;
        }
        // Inline path: values are collected in index order, and the first exception discards the
        // partial list.
        if (!asyncEnabled()) {
            try {
                ArrayList<T> values = new ArrayList<>();
                for (int i = startInclusive; i < endExclusive; i++) {
                    values.add(mapper.apply(i));
                }
                return CompletableFuture.completedFuture(values);
            } catch (Throwable t) {
                CompletableFuture<List<T>> failedFuture = new CompletableFuture<>();
                failedFuture.completeExceptionally(t);
                return failedFuture;
            }
        }
        return executor().mapRange(taskName, startInclusive, endExclusive, mapper);
    }

    public static PerfExecutorStats stats() {
        if (!asyncEnabled()) {
            return DISABLED_STATS;
        }
        return executor().stats();
    }

    /**
     * The local executor's stats are appended only once submitLocal has created it; stats() may
     * build the shared executor as a side effect.
     */
    public static String diagnosticsLine() {
        PerfTaskExecutor local = LOCAL_EXECUTOR.get();
        return stats().diagnosticsLine()
                + (local == null ? "" : " | fallback " + local.stats().diagnosticsLine());
    }

    /**
     * getAndSet detaches each executor before shutting it down, so callers that arrive afterwards
     * see null and build a fresh one.
     */
    public static void clear() {
        PerfTaskExecutor existing = EXECUTOR.getAndSet(null);
        if (existing != null) {
            existing.shutdown();
        }
        PerfTaskExecutor local = LOCAL_EXECUTOR.getAndSet(null);
        if (local != null && local != existing) {
            local.shutdown();
        }
    }

    /**
     * Exposes the pure selection rule, so each flag combination can be checked without reading
     * config or loading mods.
     */
    public static String chooseExecutorKindForTest(
            boolean perfEnabled,
            boolean quantifiedEnabled,
            boolean quantifiedLoaded,
            boolean quantifiedApiAvailable
    ) {
        return chooseExecutorKind(perfEnabled, quantifiedEnabled, quantifiedLoaded, quantifiedApiAvailable);
    }

    /**
     * If two threads race here, the one whose compareAndSet fails shuts down the executor it just
     * built and returns the winner's, leaving a single live instance.
     */
    private static PerfTaskExecutor executor() {
        PerfTaskExecutor existing = EXECUTOR.get();
        if (existing != null) {
            return existing;
        }
        PerfTaskExecutor created = createExecutor();
        if (EXECUTOR.compareAndSet(null, created)) {
            return created;
        }
        created.shutdown();
        return EXECUTOR.get();
    }

    private static PerfTaskExecutor localExecutor() {
        PerfTaskExecutor existing = LOCAL_EXECUTOR.get();
        if (existing != null) {
            return existing;
        }
        PerfTaskExecutor created = createLocalExecutor();
        if (LOCAL_EXECUTOR.compareAndSet(null, created)) {
            return created;
        }
        created.shutdown();
        return LOCAL_EXECUTOR.get();
    }

    /**
     * Falls back to 0 configured workers and a queue limit of 64 when the config values can't be
     * read; resolveWorkerCount combines that worker setting with the processor count.
     */
    private static PerfTaskExecutor createLocalExecutor() {
        int configuredWorkers = 0;
        int queueLimit = 64;
        try {
            configuredWorkers = TeamConfig.COMMON.perfAsyncWorkerThreads.get();
            queueLimit = TeamConfig.COMMON.perfAsyncQueueLimit.get();
        } catch (Throwable ignored) {
            configuredWorkers = 0;
            queueLimit = 64;
        }
        int workers = LocalPerfTaskExecutor.resolveWorkerCount(
                Runtime.getRuntime().availableProcessors(),
                configuredWorkers
        );
        return new LocalPerfTaskExecutor(workers, queueLimit);
    }

    private static PerfTaskExecutor createExecutor() {
        // The local executor is built first because it becomes either the wrapped fallback or the
        // returned executor.
        PerfTaskExecutor local = createLocalExecutor();
        String kind = chooseExecutorKind(
                asyncPerfEnabled(),
                quantifiedExecutorEnabled(),
                quantifiedLoaded(),
                QuantifiedPerfTaskExecutor.isApiAvailable()
        );
        // Any kind other than "quantified" returns the local executor, and so does a constructor
        // failure such as missing reflection targets or a failed registration.
        if ("quantified".equals(kind)) {
            try {
                return new QuantifiedPerfTaskExecutor(local);
            } catch (Throwable ignored) {
                return local;
            }
        }
        return local;
    }

    /**
     * Both flags must be true, and any exception while reading them counts as disabled.
     */
    private static boolean asyncEnabled() {
        try {
            return TeamConfig.COMMON.perfEnabled.get()
                    && TeamConfig.COMMON.perfAsyncExecutionEnabled.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean asyncPerfEnabled() {
        return asyncEnabled();
    }

    private static boolean quantifiedExecutorEnabled() {
        try {
            return TeamConfig.COMMON.perfAsyncUseQuantifiedExecutor.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any exception, for example ModList not being available yet, is treated as the mod not being
     * loaded.
     */
    private static boolean quantifiedLoaded() {
        try {
            return ModList.get().isLoaded("quantified");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String chooseExecutorKind(
            boolean perfEnabled,
            boolean quantifiedEnabled,
            boolean quantifiedLoaded,
            boolean quantifiedApiAvailable
    ) {
        // The perf flag is checked first; for example (true, true, true, false) gives "local", and
        // (false, true, true, true) gives "disabled".
        if (!perfEnabled) {
            return "disabled";
        }
        if (quantifiedEnabled && quantifiedLoaded && quantifiedApiAvailable) {
            return "quantified";
        }
        return "local";
    }
}
