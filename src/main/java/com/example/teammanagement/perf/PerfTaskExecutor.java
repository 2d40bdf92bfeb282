package com.example.teammanagement.perf;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Runs side work off the calling thread and reports what it has run.
 */
public interface PerfTaskExecutor {
    <T> CompletableFuture<T> submit(String taskName, Supplier<T> work);

    /**
     * Maps startInclusive to endExclusive in order, e.g. 2 to 5 gives [f(2), f(3), f(4)].
     */
    <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    );

    PerfExecutorStats stats();

    /**
     * "local" or "quantified", the path tasks currently take.
     */
    String type();

    void shutdown();
}
