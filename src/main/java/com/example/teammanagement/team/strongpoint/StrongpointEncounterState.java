/*
 * Encounter states, set by StrongpointEncounterView from confidence and evidence age.
 */
package com.example.teammanagement.team.strongpoint;

public enum StrongpointEncounterState {
    SUSPECTED, CONFIRMED, RELEASED
}
