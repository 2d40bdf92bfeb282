/*
 * Range class of an encounter, derived by StrongpointEncounter.type().
 */
package com.example.teammanagement.team.strongpoint;

public enum StrongpointEncounterType {
    LONG_RANGE, CLOSE_RANGE
}
