/*
 * Checks PerfExecutor's choice of where work runs: the local worker pool, inline on the caller, or
 * Quantified's pool. It also checks the counters behind stats and diagnosticsLine. The reset hook
 * runs before and after every test, clearing both executors and caches and restoring the async
 * config, so each test builds fresh executors from those settings. Tests tell where a task ran by
 * the thread-name prefix, through on. Blocking tasks wait on a latch through await, which gives up
 * after 10 seconds so a failing test cannot hang.
 */
package com.example.teammanagement.perf;

import static org.junit.jupiter.api.Assertions.*;

import com.example.teammanagement.config.TeamConfig;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PerfExecutorTest {
    @BeforeEach
    @AfterEach
    void reset() {
        PerfExecutor.clear();
        Perf.clear();
        ModList.get().setLoaded("quantified", false);
        TeamConfig.COMMON.perfEnabled.set(true);
        TeamConfig.COMMON.perfAsyncExecutionEnabled.set(true);
        TeamConfig.COMMON.perfAsyncUseQuantifiedExecutor.set(true);
        TeamConfig.COMMON.perfAsyncWorkerThreads.set(0);
        TeamConfig.COMMON.perfAsyncQueueLimit.set(64);
    }

    static boolean on(String threadPrefix) {
        return Thread.currentThread().getName().startsWith(threadPrefix);
    }

    static boolean await(CountDownLatch latch) {
        try {
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void submitAndMapRangeUseWorkersWhenAsyncInlineWhenOffAndFailNullWork() {
        assertTrue(PerfExecutor.submit("t", () -> on("teammanagement-perf-")).join());
        // mapRange returns results in index order for the half-open range 2 to 5. Any value that
        // ran off a worker would come back negated.
        assertEquals(List.of(2, 3, 4), PerfExecutor.mapRange("r", 2, 5, i -> on("teammanagement-perf-") ? i : -i).join());
        // A null task gives a future that has already failed, not a thrown exception.
        assertTrue(PerfExecutor.submit("t", null).isCompletedExceptionally());
        TeamConfig.COMMON.perfAsyncExecutionEnabled.set(false);
        Thread caller = Thread.currentThread();
        assertSame(caller, PerfExecutor.submit("t", Thread::currentThread).join());
        assertEquals(List.of(caller), PerfExecutor.mapRange("r", 0, 1, i -> Thread.currentThread()).join());
        // submitLocal still uses the worker pool when async is off, unlike submit.
        assertTrue(PerfExecutor.submitLocal("l", () -> on("teammanagement-perf-")).join());
    }

    @Test
    void statsCountEachOutcomeAndClearBuildsFreshExecutors() {
        TeamConfig.COMMON.perfAsyncWorkerThreads.set(1);
        TeamConfig.COMMON.perfAsyncQueueLimit.set(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread caller = Thread.currentThread();
        // With one worker and a queue limit of 1, this task holds the only worker until release.
        // The failing task then fills the queue.
        CompletableFuture<Boolean> running = PerfExecutor.submit("block", () -> await(release));
        CompletableFuture<Object> queued = PerfExecutor.submit("fail", () -> {
            throw new IllegalStateException("boom");
        });
        // The queue is full, so the third task runs inline on the caller and counts as a fallback.
        assertSame(caller, PerfExecutor.submit("full", Thread::currentThread).join());
        // The stats fields are, in order: type, submitted, completed, failed, fallback, queue.
        // Here 3 tasks were submitted; 1 completed inline, 1 fell back and 1 is still queued.
        assertEquals(new PerfExecutorStats("local", 3, 1, 0, 1, 1), PerfExecutor.stats());
        release.countDown();
        assertTrue(running.join());
        assertThrows(CompletionException.class, queued::join);
        // Releasing the worker lets the blocked task complete and the queued one fail, which
        // drains the queue.
        assertEquals("type=local submitted=3 completed=2 failed=1 fallback=1 queue=0", PerfExecutor.diagnosticsLine());
        PerfExecutor.submitLocal("l", () -> 1).join();
        // submitLocal work is counted in a separate section that is appended after " | fallback".
        assertTrue(PerfExecutor.diagnosticsLine().endsWith(
                " | fallback type=local submitted=1 completed=1 failed=0 fallback=0 queue=0"));
        PerfExecutor.clear();
        // Clearing resets every counter and drops the extra section.
        assertEquals("type=local submitted=0 completed=0 failed=0 fallback=0 queue=0", PerfExecutor.diagnosticsLine());
    }

    @Test
    void quantifiedRunsTasksUntilAReflectiveCallFailsThenFallsBackToLocal() {
        ModList.get().setLoaded("quantified", true);
        assertTrue(PerfExecutor.submit("t", () -> on("quantified-")).join());
        assertEquals(List.of(0, 1, 2, 3, 4), PerfExecutor.mapRange("r", 0, 5, i -> on("quantified-") ? i : -i).join());
        assertEquals("quantified", PerfExecutor.stats().type());
        // Quantified's pool queue is bounded: once it is full its submit throws through invoke.
        CountDownLatch release = new CountDownLatch(1);
        try {
            // Keeps submitting blocking tasks until a submit fails and the executor switches its
            // type to local, capped at 100000 tries. The finally block frees every blocked task
            // even if an assertion fails.
            for (int i = 0; i < 100_000 && "quantified".equals(PerfExecutor.stats().type()); i++) {
                PerfExecutor.submit("block", () -> await(release));
            }
        } finally {
            release.countDown();
        }
        assertEquals("local", PerfExecutor.stats().type());
        assertTrue(PerfExecutor.submit("t", () -> on("teammanagement-perf-")).join());
        // After the switch, new work runs on the local workers, and the stats report two
        // fallbacks.
        assertEquals(2, PerfExecutor.stats().fallback());
    }

    @Test
    void executorKindNeedsPerfThenAllThreeQuantifiedConditions() {
        // With the first argument false the kind is disabled, whatever the rest are. Otherwise
        // quantified needs all three remaining arguments to be true, and any false one gives
        // local.
        assertEquals("disabled", PerfExecutor.chooseExecutorKindForTest(false, true, true, true));
        assertEquals("quantified", PerfExecutor.chooseExecutorKindForTest(true, true, true, true));
        assertEquals("local", PerfExecutor.chooseExecutorKindForTest(true, false, true, true));
        assertEquals("local", PerfExecutor.chooseExecutorKindForTest(true, true, false, true));
        assertEquals("local", PerfExecutor.chooseExecutorKindForTest(true, true, true, false));
    }
}
