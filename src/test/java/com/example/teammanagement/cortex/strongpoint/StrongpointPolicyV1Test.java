/*
 * Checks StrongpointPolicyV1's selection and its learning update on hand-set table entries.
 * Selection combines the stored Q value, a per-option prior and a seeded exploration draw, and is
 * limited to options the mask permits. The update moves Q by a running average toward a target
 * discounted by elapsed ticks.
 */
package com.example.teammanagement.cortex.strongpoint;

import static com.example.teammanagement.cortex.strongpoint.StrongpointOption.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.teammanagement.cortex.strongpoint.StrongpointActionMask.MaskDecision;
import com.example.teammanagement.cortex.strongpoint.StrongpointPolicyState.*;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

class StrongpointPolicyV1Test {
    static StrongpointPolicyState state(RecentResult recent) {
        return new StrongpointPolicyState(Confidence.HIGH, TeamHealth.READY, RangedCapability.READY,
                SuppressPosition.DIRECT, recent, OrderClass.AUTONOMOUS);
    }

    @Test
    void selectTakesHighestQPlusPriorAmongAllowed() {
        StrongpointPolicyState s = state(RecentResult.NONE);
        StrongpointPolicyV1 policy = new StrongpointPolicyV1(42);
        policy.restore(s.stableKey(), OBSERVE, 1.0, 1);
        policy.restore(s.stableKey(), SUPPRESS, 0.5, 1);
        policy.restore(s.stableKey(), DISENGAGE, 5.0, 1);
        // CLAIM has the highest Q, but it is absent from the mask and so is never picked.
        policy.restore(s.stableKey(), CLAIM, 9.0, 1);
        // DISENGAGE is masked and CLAIM is missing from the mask; the prior lifts SUPPRESS over OBSERVE.
        Map<StrongpointOption, MaskDecision> mask = Map.of(OBSERVE, MaskDecision.permit(),
                SUPPRESS, MaskDecision.permit(), DISENGAGE, MaskDecision.masked("x"));
        // Replays the policy's seeded draws: below 0.1 explores uniformly over the allowed options.
        Random draws = new Random(42);
        for (int i = 0; i < 200; i++) {
            // Odd rounds tie at 1.0, where the first in enum order, OBSERVE, wins.
            boolean tie = i % 2 == 1;
            StrongpointOption expected = draws.nextDouble() < 0.1 ? List.of(OBSERVE, SUPPRESS).get(draws.nextInt(2))
                    : tie ? OBSERVE : SUPPRESS;
            // Priors add to Q. SUPPRESS gets 0.5 + 0.6 = 1.1, which beats OBSERVE's 1.0; with a
            // prior of 0.5 the two tie at 1.0.
            assertEquals(expected, policy.select(s, mask, Map.of(SUPPRESS, tie ? 0.5 : 0.6)));
        }
        // With every listed option masked, select returns null.
        assertNull(policy.select(s, Map.of(OBSERVE, MaskDecision.masked("x")), Map.of()));
    }

    @Test
    void updateAveragesTowardDiscountedTargetAndCountsEpisodes() {
        StrongpointPolicyState s = state(RecentResult.NONE), next = state(RecentResult.SUCCESS);
        StrongpointPolicyV1 policy = new StrongpointPolicyV1(1);
        policy.restore(s.stableKey(), OBSERVE, 1.0, 3);
        policy.restore(next.stableKey(), SUPPRESS, 2.0, 1);
        policy.restore(next.stableKey(), OBSERVE, 4.0, 1);
        // Only SUPPRESS and DISENGAGE are offered next: target = 1 + 0.95^(40/20) * 2 = 2.805.
        policy.update(s, OBSERVE, 40, 1.0, next, List.of(SUPPRESS, DISENGAGE), false);
        // The visit count becomes 4, so the step is 1/4: 1 + 1.805/4 = 1.45125. OBSERVE's 4.0 in
        // the next state is ignored because it isn't offered.
        assertEquals(1.0 + (2.805 - 1.0) / 4, policy.snapshotQ().get(s.stableKey()).get(OBSERVE), 1e-9);
        // Terminal: the next state's value is ignored.
        policy.update(s, OBSERVE, 40, -1.0, next, List.of(SUPPRESS), true);
        // The fifth visit steps a fifth of the way toward -1: 1.45125 - 2.45125/5 = 0.961.
        assertEquals(1.45125 + (-1.0 - 1.45125) / 5, policy.snapshotQ().get(s.stableKey()).get(OBSERVE), 1e-9);
        assertEquals(5, policy.snapshotVisits().get(s.stableKey()).get(OBSERVE));
        // Restore sets visits but adds no episodes, so the two update calls alone make the count
        // 2.
        assertEquals(2, policy.completedEpisodes());
    }
}
