/*
 * Decides whether a running strongpoint option must give way to combat. An explicit player order
 * or an unavailable member preempts any option, checked in that order. A directly perceived
 * hostile or recent damage preempts only OBSERVE and SUPPRESS, so DISENGAGE keeps running. No
 * preemption returns an empty reason.
 */
package com.example.teammanagement.cortex.strongpoint;

public final class StrongpointCombatPreemption {
    private StrongpointCombatPreemption() {}
    public record Decision(boolean preempted, String reason) {}

    public static Decision decide(StrongpointOption option, boolean explicitPlayerOrder,
                                  boolean memberUnavailable, boolean directlyPerceivedHostile,
                                  boolean recentlyDamaged) {
        if (explicitPlayerOrder) return new Decision(true, "explicit_player_order");
        if (memberUnavailable) return new Decision(true, "member_unavailable");
        if ((option == StrongpointOption.OBSERVE || option == StrongpointOption.SUPPRESS) && directlyPerceivedHostile) {
            return new Decision(true, "direct_hostile_target");
        }
        if ((option == StrongpointOption.OBSERVE || option == StrongpointOption.SUPPRESS) && recentlyDamaged) {
            return new Decision(true, "recent_incoming_damage");
        }
        return new Decision(false, "");
    }
}
