/*
 * Immutable snapshot of one executor's counters, rendered as one line by diagnosticsLine.
 */
package com.example.teammanagement.perf;

/**
 * Counters of one executor at the moment it was asked.
 */
public record PerfExecutorStats(
        String type,
        long submitted,
        long completed,
        long failed,
        long fallback,
        int queueDepth
) {
    public String diagnosticsLine() {
        // Example: type=local submitted=2 completed=2 failed=0 fallback=0 queue=0.
        return "type=" + type
                + " submitted=" + submitted
                + " completed=" + completed
                + " failed=" + failed
                + " fallback=" + fallback
                + " queue=" + queueDepth;
    }
}
