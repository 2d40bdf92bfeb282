/*
 * Describes a strongpoint situation as six required enum values and turns them into a text key.
 */
package com.example.teammanagement.cortex.strongpoint;

/** Discretized strongpoint policy state; all components are required. */
public record StrongpointPolicyState(
        Confidence confidence, TeamHealth teamHealth, RangedCapability rangedCapability,
        SuppressPosition suppressPosition, RecentResult recentResult,
        OrderClass orderClass
) {
    public StrongpointPolicyState {
        if (confidence == null || teamHealth == null || rangedCapability == null
                || suppressPosition == null || recentResult == null || orderClass == null) {
            throw new IllegalArgumentException("Policy state is complete");
        }
    }

    /**
     * Joins the enum constant names with '|', e.g. HIGH|READY|NONE|DIRECT|NONE|AUTONOMOUS, so
     * renaming a constant changes every key that contains it.
     */
    public String stableKey() {
        return confidence + "|" + teamHealth + "|" + rangedCapability + "|"
                + suppressPosition + "|" + recentResult + "|" + orderClass;
    }

    public enum Confidence { MEDIUM, HIGH }
    public enum TeamHealth { WEAK, READY, STRONG }
    public enum RangedCapability { NONE, READY, LIMITED }
    public enum SuppressPosition { NONE, DIRECT, ALTERNATE }
    public enum RecentResult { NONE, SUCCESS, FAILED }
    public enum OrderClass { AUTONOMOUS }
}
