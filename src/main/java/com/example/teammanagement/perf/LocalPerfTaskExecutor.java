package com.example.teammanagement.perf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Daemon worker threads over a bounded queue. A task that finds the queue full, or the workers
 * stopped, runs on the calling thread and counts as fallback.
 */
public final class LocalPerfTaskExecutor implements PerfTaskExecutor {
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    private final ThreadPoolExecutor pool;
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong fallback = new AtomicLong();

    /**
     * Both numbers are raised to at least 1.
     */
    public LocalPerfTaskExecutor(int workers, int queueLimit) {
        int threads = Math.max(1, workers);
        this.pool = new ThreadPoolExecutor(
                threads,
                threads,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(Math.max(1, queueLimit)),
                runnable -> {
                    Thread thread = new Thread(runnable, "teammanagement-perf-" + THREAD_IDS.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
        );
    }

    /**
     * A configured count above 0 wins; otherwise half the processors, at least 1.
     */
    public static int resolveWorkerCount(int processors, int configured) {
        return configured > 0 ? configured : Math.max(1, processors / 2);
    }

    @Override
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        submitted.incrementAndGet();
        CompletableFuture<T> future = new CompletableFuture<>();
        if (work == null) {
            failed.incrementAndGet();
            future.completeExceptionally(new NullPointerException("work"));
            return future;
        }
        // Counters move before the future completes, so a caller that joined sees them.
        Runnable task = () -> {
            try {
                T value = work.get();
                completed.incrementAndGet();
                future.complete(value);
            } catch (Throwable t) {
                failed.incrementAndGet();
                future.completeExceptionally(t);
            }
        };
        try {
            pool.execute(task);
        } catch (RejectedExecutionException full) {
            fallback.incrementAndGet();
            task.run();
        }
        return future;
    }

    /**
     * The whole range is one task; a null mapper gives a failed future like null work.
     */
    @Override
    public <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    ) {
        return submit(taskName, mapper == null ? null : () -> {
            List<T> values = new ArrayList<>();
            for (int i = startInclusive; i < endExclusive; i++) {
                values.add(mapper.apply(i));
            }
            return values;
        });
    }

    @Override
    public PerfExecutorStats stats() {
        return new PerfExecutorStats(
                type(),
                submitted.get(),
                completed.get(),
                failed.get(),
                fallback.get(),
                pool.getQueue().size()
        );
    }

    @Override
    public String type() {
        return "local";
    }

    /**
     * Queued tasks still run; the workers then stop and later tasks run on the caller.
     */
    @Override
    public void shutdown() {
        pool.shutdown();
    }
}
