package com.example.teammanagement.team.strongpoint;

/**
 * How sure a team is of an encounter at a tick. Only evidence of the last 600 ticks counts: 0.25
 * for qualifying long-range combat, 0.1 otherwise, summed and held to 1. Two long-range hits give
 * 0.5.
 */
public record StrongpointEncounterView(double confidence, StrongpointEncounterState state) {
    private static final long WINDOW_TICKS = 600L;

    /** RELEASED once the last evidence is over 600 ticks old, CONFIRMED from 0.65 confidence. */
    public static StrongpointEncounterView from(StrongpointEncounter encounter, long now) {
        double confidence = Math.min(1.0, encounter.evidence().stream()
                .filter(observation -> now - observation.eventTick() <= WINDOW_TICKS)
                .mapToDouble(observation -> observation.qualifyingLongRangeCombat() ? 0.25 : 0.1).sum());
        StrongpointEncounterState state = now - encounter.lastEvidenceTick() > WINDOW_TICKS
                ? StrongpointEncounterState.RELEASED : confidence >= 0.65
                ? StrongpointEncounterState.CONFIRMED : StrongpointEncounterState.SUSPECTED;
        return new StrongpointEncounterView(confidence, state);
    }
}
