/*
 * Names the reasons a strongpoint lease can end, each with two flags: learnable reasons feed
 * rewards and recent results, while neutral truncations are skipped by learning.
 */
package com.example.teammanagement.cortex.strongpoint;

public enum StrongpointTerminationReason {
    /**
     * The first six reasons are learnable and not neutral; the seven from PLAYER_ORDER onward are
     * neutral and not learnable.
     */
    SUCCESS(false, true),
    VALID_TIMEOUT(false, true),
    LOST_CONFIDENCE(false, true),
    NO_VALID_ANCHOR(false, true),
    NO_RANGED_CAPABILITY(false, true),
    NO_SAFE_FALLBACK(false, true),
    PLAYER_ORDER(true, false),
    SAFETY_PREEMPTION(true, false),
    WORLD_INVALIDATED(true, false),
    DESTINATION_UNLOADED(true, false),
    TEAM_DELETED(true, false),
    REPLACED(true, false),
    EXECUTOR_FAULT(true, false);

    private final boolean neutralTruncation;
    private final boolean learnable;
    StrongpointTerminationReason(boolean neutralTruncation, boolean learnable) {
        this.neutralTruncation = neutralTruncation;
        this.learnable = learnable;
    }
    public boolean neutralTruncation() { return neutralTruncation; }
    public boolean learnable() { return learnable; }
}
