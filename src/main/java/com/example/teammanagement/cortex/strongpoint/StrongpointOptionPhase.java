/*
 * Phases for every option in one enum; COMPLETE and TERMINATED end a lease.
 */
package com.example.teammanagement.cortex.strongpoint;

public enum StrongpointOptionPhase {
    ACQUIRE, MOVE, WATCH, ESTABLISH, FIRE_BURSTS, ASSESS,
    FORM, HOLD, COMPLETE, TERMINATED
}
