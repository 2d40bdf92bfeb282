/*
 * Decides, for each strongpoint option, whether it may be chosen, and gives a reason when it is
 * masked. evaluate runs decision for every enum constant and returns an immutable map. decision
 * applies global gates first (null input, enabledInV1, the config switch, an explicit player
 * order) and then option-specific checks. The first check that fails supplies the reason, so
 * reordering the checks changes which reason is reported.
 */
package com.example.teammanagement.cortex.strongpoint;

import com.example.teammanagement.config.TeamConfig;

import java.util.EnumMap;
import java.util.Map;

public final class StrongpointActionMask {
    private StrongpointActionMask() {}

    public record MaskDecision(boolean allowed, String reason) {
        public static MaskDecision permit() { return new MaskDecision(true, ""); }
        /**
         * A null reason becomes "masked", so a masked decision always carries a non-null reason.
         */
        public static MaskDecision masked(String reason) { return new MaskDecision(false, reason == null ? "masked" : reason); }
    }

    public static Map<StrongpointOption, MaskDecision> evaluate(StrongpointActionContext context) {
        EnumMap<StrongpointOption, MaskDecision> out = new EnumMap<>(StrongpointOption.class);
        for (StrongpointOption option : StrongpointOption.values()) out.put(option, decision(option, context));
        // Map.copyOf gives an unmodifiable map with one entry per option.
        return Map.copyOf(out);
    }

    public static MaskDecision decision(StrongpointOption option, StrongpointActionContext context) {
        if (option == null || context == null) return MaskDecision.masked("invalid_context");
        if (!option.enabledInV1()) return MaskDecision.masked("capability_not_enabled");
        // Config gate, which a system property can switch off.
        if (!optionLearningEnabled()) return MaskDecision.masked("strongpoint_options_disabled");
        if (context.explicitPlayerOrder()) return MaskDecision.masked("explicit_player_order");
        return switch (option) {
            case OBSERVE -> {
                // OBSERVE needs confidence of at least 0.40, while SUPPRESS below needs 0.65; at
                // 0.5, OBSERVE passes this check but SUPPRESS is masked.
                if (context.encounterConfidence() < 0.40D) yield MaskDecision.masked("confidence_too_low");
                if (!context.observationExecutorEnabled()) yield MaskDecision.masked("observation_executor_disabled");
                if (context.healthyMobileMembers() <= 0) yield MaskDecision.masked("no_healthy_mobile_member");
                if (context.removingObserverLosesLastDefender()) yield MaskDecision.masked("last_required_defender");
                if (!context.observationAnchorReachable()) yield MaskDecision.masked("no_observation_anchor");
                yield MaskDecision.permit();
            }
            case SUPPRESS -> {
                if (context.encounterConfidence() < 0.65D) yield MaskDecision.masked("confidence_below_response_threshold");
                if (context.rangedReadyMembers() <= 0) yield MaskDecision.masked("no_ranged_member");
                if (!context.ammunitionReady()) yield MaskDecision.masked("no_ammunition");
                if (!context.safeSuppressionLane()) yield MaskDecision.masked("no_safe_lane");
                yield MaskDecision.permit();
            }
            case DISENGAGE -> {
                // DISENGAGE is allowed only during a safety emergency with a reachable fallback.
                if (!context.safetyEmergency()) yield MaskDecision.masked("fallback_not_required");
                if (!context.fallbackReachable()) yield MaskDecision.masked("no_safe_fallback");
                yield MaskDecision.permit();
            }
            // Any option other than these three is masked even if enabledInV1 let it through.
            default -> MaskDecision.masked("capability_not_enabled");
        };
    }

    private static boolean optionLearningEnabled() {
        // Only the value "false" (any case) disables options; any other value, or none, defers to
        // the config.
        String smokeProperty = System.getProperty("teammanagement.strongpointOptions", "true");
        if ("false".equalsIgnoreCase(smokeProperty)) return false;
        try {
            return TeamConfig.COMMON.strongpointResponseEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
