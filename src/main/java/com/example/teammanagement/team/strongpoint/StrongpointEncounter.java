package com.example.teammanagement.team.strongpoint;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * A suspected enemy position of one team, built from its evidence. The center is the mean of the
 * evidence positions.
 */
public record StrongpointEncounter(UUID placeId, String dimension, Vec3 center, List<AcceptedObservation> evidence,
                                   long lastEvidenceTick, long lastCombatTick) {
    public StrongpointEncounter {
        evidence = List.copyOf(evidence);
    }

    /** LONG_RANGE as soon as any evidence is qualifying long-range combat. */
    public StrongpointEncounterType type() {
        return evidence.stream().anyMatch(AcceptedObservation::qualifyingLongRangeCombat)
                ? StrongpointEncounterType.LONG_RANGE : StrongpointEncounterType.CLOSE_RANGE;
    }
}
