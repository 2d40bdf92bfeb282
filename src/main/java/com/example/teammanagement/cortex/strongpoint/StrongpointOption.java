/*
 * Tactical options a strongpoint lease can carry; only some are usable.
 */
package com.example.teammanagement.cortex.strongpoint;

public enum StrongpointOption {
    CLAIM, HOLD, RELOCATE, WITHDRAW, OBSERVE, CONTAIN,
    SUPPRESS, COUNTER_POSITION, FLANK, BREACH, DISENGAGE;

    /**
     * StrongpointLeaseManager.acquire rejects any option for which this is false.
     */
    public boolean enabledInV1() {
        return this == OBSERVE || this == SUPPRESS || this == DISENGAGE;
    }
}
