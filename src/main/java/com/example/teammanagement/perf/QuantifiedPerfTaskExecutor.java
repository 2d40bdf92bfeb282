/*
 * PerfTaskExecutor that runs work through Quantified's compute and parallel request builders by
 * reflection, delegating to a wrapped fallback executor. The constructor registers the mod id,
 * then probes by really invoking compute, parallel, range and map once to find the runtime classes
 * of the request objects. Any missing method therefore fails construction, and PerfExecutor then
 * uses the local executor. After construction, the first reflective failure in submit or mapRange
 * sets unavailable. From then on every call goes to the fallback and type() reports "local".
 */
package com.example.teammanagement.perf;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public final class QuantifiedPerfTaskExecutor implements PerfTaskExecutor {
    private final PerfTaskExecutor fallbackExecutor;
    private final Class<?> quantifiedApiClass;
    private final Method registerV2Method;
    private final Method legacyRegisterMethod;
    private final Method computeMethod;
    private final Method backgroundMethod;
    private final Method cpuOnlyMethod;
    private final Method workMethod;
    private final Method submitMethod;
    private final Method parallelMethod;
    private final Method rangeMethod;
    private final Method rangeMapMethod;
    private final Method mappingSubmitMethod;
    /**
     * These count only tasks handed to Quantified; fallback counts calls redirected to
     * fallbackExecutor.
     */
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong fallback = new AtomicLong();
    /**
     * Volatile so that one thread's failure redirects all threads; nothing ever resets it.
     */
    private volatile boolean unavailable;

    public QuantifiedPerfTaskExecutor(PerfTaskExecutor fallbackExecutor) throws Exception {
        this.fallbackExecutor = fallbackExecutor;
        this.quantifiedApiClass = Class.forName("org.admany.quantified.api.QuantifiedAPI");
        this.registerV2Method = optionalMethod(quantifiedApiClass, "registerV2", String.class);
        this.legacyRegisterMethod = optionalMethod(quantifiedApiClass, "register", String.class);
        // Registration happens before the probes and throws if neither registration method exists.
        ensureRegistered();

        this.computeMethod = quantifiedApiClass.getMethod("compute", String.class, String.class);
        // Methods are looked up on the class of the object actually returned, so the probe calls
        // themselves must succeed for construction to finish.
        Object probe = computeMethod.invoke(null, "teammanagement", "probe");
        Class<?> requestClass = probe.getClass();
        this.backgroundMethod = requestClass.getMethod("background");
        this.cpuOnlyMethod = requestClass.getMethod("cpuOnly");
        this.workMethod = requestClass.getMethod("work", Supplier.class);
        this.submitMethod = requestClass.getMethod("submit");

        this.parallelMethod = quantifiedApiClass.getMethod("parallel", String.class, String.class);
        Object parallelProbe = parallelMethod.invoke(null, "teammanagement", "probe");
        this.rangeMethod = parallelProbe.getClass().getMethod("range", int.class, int.class);
        // The empty range 0..0 and the identity mapper exist only to obtain the range and mapping
        // object classes.
        Object rangeProbe = rangeMethod.invoke(parallelProbe, 0, 0);
        this.rangeMapMethod = rangeProbe.getClass().getMethod("map", IntFunction.class);
        Object mappingProbe = rangeMapMethod.invoke(rangeProbe, (IntFunction<Integer>) value -> value);
        this.mappingSubmitMethod = mappingProbe.getClass().getMethod("submit");
    }

    /**
     * Checks only the class and compute; the constructor needs more methods, so true here does not
     * guarantee construction succeeds.
     */
    public static boolean isApiAvailable() {
        try {
            Class<?> api = Class.forName("org.admany.quantified.api.QuantifiedAPI");
            api.getMethod("compute", String.class, String.class);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> submit(String taskName, Supplier<T> work) {
        // Null work or mapper is passed to the fallback unchanged, leaving the rejection to it.
        if (unavailable || work == null) {
            fallback.incrementAndGet();
            return fallbackExecutor.submit(taskName, work);
        }
        // Counted before the reflective calls; if they fail, the task stays counted here while the
        // fallback executor counts it as well.
        submitted.incrementAndGet();
        try {
            Object request = computeMethod.invoke(null, "teammanagement", cleanTaskName(taskName));
            // Builder chain: compute, background, cpuOnly, work, then submit; each call returns
            // the request used by the next.
            request = backgroundMethod.invoke(request);
            request = cpuOnlyMethod.invoke(request);
            request = workMethod.invoke(request, work);
            CompletableFuture<T> future = (CompletableFuture<T>) submitMethod.invoke(request);
            // The returned future is Quantified's own, and the counters update when it completes.
            future.whenComplete((result, error) -> {
                if (error == null) {
                    completed.incrementAndGet();
                } else {
                    failed.incrementAndGet();
                }
            });
            return future;
        } catch (Throwable t) {
            // Any failure while building or submitting marks Quantified unavailable and reruns the
            // same work on the fallback.
            unavailable = true;
            fallback.incrementAndGet();
            return fallbackExecutor.submit(taskName, work);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<List<T>> mapRange(
            String taskName,
            int startInclusive,
            int endExclusive,
            IntFunction<T> mapper
    ) {
        if (unavailable || mapper == null) {
            fallback.incrementAndGet();
            return fallbackExecutor.mapRange(taskName, startInclusive, endExclusive, mapper);
        }
        submitted.incrementAndGet();
        try {
            // Chain: parallel(mod, name), then range(start, end), then map(mapper), then submit.
            Object request = parallelMethod.invoke(null, "teammanagement", cleanTaskName(taskName));
            Object range = rangeMethod.invoke(request, startInclusive, endExclusive);
            Object mapping = rangeMapMethod.invoke(range, mapper);
            CompletableFuture<List<T>> future = (CompletableFuture<List<T>>) mappingSubmitMethod.invoke(mapping);
            future.whenComplete((result, error) -> {
                if (error == null) {
                    completed.incrementAndGet();
                } else {
                    failed.incrementAndGet();
                }
            });
            return future;
        } catch (Throwable t) {
            unavailable = true;
            fallback.incrementAndGet();
            return fallbackExecutor.mapRange(taskName, startInclusive, endExclusive, mapper);
        }
    }

    @Override
    public PerfExecutorStats stats() {
        // Each counter is this executor's plus the fallback's; for example, 10 here plus 3 in the
        // fallback gives 13 submitted. Queue depth comes only from the fallback.
        PerfExecutorStats fallbackStats = fallbackExecutor.stats();
        return new PerfExecutorStats(
                type(),
                submitted.get() + fallbackStats.submitted(),
                completed.get() + fallbackStats.completed(),
                failed.get() + fallbackStats.failed(),
                fallback.get() + fallbackStats.fallback(),
                fallbackStats.queueDepth()
        );
    }

    @Override
    public String type() {
        return unavailable ? "local" : "quantified";
    }

    @Override
    public void shutdown() {
        // Only the fallback is shut down; no call is made to Quantified.
        fallbackExecutor.shutdown();
    }

    /**
     * registerV2 is preferred over register, and exceptions propagate to the constructor.
     */
    private void ensureRegistered() throws Exception {
        if (registerV2Method != null) {
            registerV2Method.invoke(null, "teammanagement");
        } else if (legacyRegisterMethod != null) {
            legacyRegisterMethod.invoke(null, "teammanagement");
        } else {
            throw new NoSuchMethodException("No supported Quantified registration API found");
        }
    }

    private static Method optionalMethod(Class<?> target, String name, Class<?>... args) {
        try {
            return target.getMethod(name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null or whitespace-only names become "task".
     */
    private static String cleanTaskName(String taskName) {
        return taskName == null || taskName.isBlank() ? "task" : taskName;
    }
}
