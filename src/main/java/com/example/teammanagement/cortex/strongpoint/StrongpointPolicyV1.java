package com.example.teammanagement.cortex.strongpoint;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Tabular option policy: Q values and visit counts keyed by StrongpointPolicyState.stableKey(),
 * then option. A missing entry reads as Q 0 with no visits.
 */
public final class StrongpointPolicyV1 {
    private static final double EXPLORATION = 0.1;
    // Discount per second of episode; durations are in ticks, 20 to the second.
    private static final double DISCOUNT_PER_SECOND = 0.95;
    private final long seed;
    private final Random random;
    private final Map<String, Map<StrongpointOption, Double>> q = new LinkedHashMap<>();
    private final Map<String, Map<StrongpointOption, Integer>> visits = new LinkedHashMap<>();
    private int completedEpisodes;

    public StrongpointPolicyV1(long seed) {
        this.seed = seed;
        this.random = new Random(seed);
    }

    public long seed() { return seed; }
    public int completedEpisodes() { return completedEpisodes; }
    // A negative count is read as 0.
    public void restoreCompletedEpisodes(int count) { completedEpisodes = Math.max(0, count); }

    public void restore(String key, StrongpointOption option, double value, int visitCount) {
        if (key == null || key.isBlank() || option == null || !Double.isFinite(value) || visitCount < 0) {
            throw new IllegalArgumentException("Invalid policy row");
        }
        q.computeIfAbsent(key, ignored -> new EnumMap<>(StrongpointOption.class)).put(option, value);
        visits.computeIfAbsent(key, ignored -> new EnumMap<>(StrongpointOption.class)).put(option, visitCount);
    }

    public Map<String, Map<StrongpointOption, Double>> snapshotQ() {
        Map<String, Map<StrongpointOption, Double>> copy = new LinkedHashMap<>();
        q.forEach((key, row) -> copy.put(key, new EnumMap<>(row)));
        return copy;
    }

    public Map<String, Map<StrongpointOption, Integer>> snapshotVisits() {
        Map<String, Map<StrongpointOption, Integer>> copy = new LinkedHashMap<>();
        visits.forEach((key, row) -> copy.put(key, new EnumMap<>(row)));
        return copy;
    }

    /**
     * Returns null when the mask allows nothing. An option missing from the mask counts as masked,
     * and one missing from the priors has prior 0. With probability 0.1 a uniformly random allowed
     * option is taken; otherwise the highest Q + prior, the first in enum order on ties.
     */
    public StrongpointOption select(StrongpointPolicyState state,
                                    Map<StrongpointOption, StrongpointActionMask.MaskDecision> mask,
                                    Map<StrongpointOption, Double> priors) {
        List<StrongpointOption> allowed = new ArrayList<>();
        for (StrongpointOption option : StrongpointOption.values()) {
            StrongpointActionMask.MaskDecision decision = mask.get(option);
            if (decision != null && decision.allowed()) allowed.add(option);
        }
        if (allowed.isEmpty()) return null;
        if (random.nextDouble() < EXPLORATION) return allowed.get(random.nextInt(allowed.size()));
        StrongpointOption best = null;
        double bestValue = Double.NEGATIVE_INFINITY;
        for (StrongpointOption option : allowed) {
            double value = q(state.stableKey(), option) + priors.getOrDefault(option, 0.0);
            if (best == null || value > bestValue) { best = option; bestValue = value; }
        }
        return best;
    }

    /**
     * +1 for SUCCESS, -1 otherwise, plus the potential gained, 0.5 when fire stopped and the
     * threat moved, less 0.25 per attributable casualty and 0.001 per tick. Example: SUCCESS over
     * 200 ticks from potential 0.2 to 0.6 with one casualty gives 1 + 0.4 - 0.25 - 0.2 = 0.95.
     */
    public double reward(StrongpointTerminationReason reason, long durationTicks,
                         StrongpointOutcomeMetrics start, StrongpointOutcomeMetrics end) {
        return (reason == StrongpointTerminationReason.SUCCESS ? 1.0 : -1.0)
                + end.potential() - start.potential()
                + (end.fireStoppedAndThreatDisplaced() ? 0.5 : 0.0)
                - 0.25 * end.attributableCasualties()
                - 0.001 * durationTicks;
    }

    /**
     * Moves Q(state, option) toward reward plus, unless terminal, the next state's best Q over
     * nextOptions discounted by 0.95 per second of duration, by 1/visits after counting this
     * visit. Every call counts one completed episode.
     */
    public void update(StrongpointPolicyState state, StrongpointOption option, long durationTicks, double reward,
                       StrongpointPolicyState next, List<StrongpointOption> nextOptions, boolean terminal) {
        double target = reward;
        if (!terminal && next != null && nextOptions != null && !nextOptions.isEmpty()) {
            double best = Double.NEGATIVE_INFINITY;
            for (StrongpointOption candidate : nextOptions) best = Math.max(best, q(next.stableKey(), candidate));
            target += Math.pow(DISCOUNT_PER_SECOND, durationTicks / 20.0) * best;
        }
        String key = state.stableKey();
        int count = visits.computeIfAbsent(key, ignored -> new EnumMap<>(StrongpointOption.class))
                .merge(option, 1, Integer::sum);
        double current = q(key, option);
        q.computeIfAbsent(key, ignored -> new EnumMap<>(StrongpointOption.class))
                .put(option, current + (target - current) / count);
        completedEpisodes++;
    }

    private double q(String key, StrongpointOption option) {
        return q.getOrDefault(key, Map.of()).getOrDefault(option, 0.0);
    }
}
