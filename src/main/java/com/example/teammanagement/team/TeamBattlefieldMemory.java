package com.example.teammanagement.team;

import com.example.teammanagement.team.strongpoint.AcceptedObservation;
import com.example.teammanagement.team.strongpoint.StrongpointEncounter;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterState;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Per-team memory of strongpoint encounters, fed by accepted observations. An observation joins
 * the nearest encounter of the same dimension that is not released and whose center lies within 8
 * blocks; otherwise it opens a new one.
 */
public final class TeamBattlefieldMemory {
    private static final double JOIN_RADIUS_SQR = 64.0;
    private static final int MAX_EVIDENCE = 32;
    private static final Map<Integer, Map<UUID, StrongpointEncounter>> ENCOUNTERS = new HashMap<>();

    private TeamBattlefieldMemory() {}

    public static synchronized void accept(int teamId, String dimension, AcceptedObservation observation) {
        Map<UUID, StrongpointEncounter> encounters = ENCOUNTERS.computeIfAbsent(teamId, id -> new LinkedHashMap<>());
        StrongpointEncounter joined = encounters.values().stream()
                .filter(encounter -> encounter.dimension().equals(dimension)
                        && encounter.center().m_82557_(observation.position()) <= JOIN_RADIUS_SQR
                        && StrongpointEncounterView.from(encounter, observation.eventTick()).state()
                        != StrongpointEncounterState.RELEASED)
                .min(Comparator.comparingDouble(encounter -> encounter.center().m_82557_(observation.position())))
                .orElse(null);
        List<AcceptedObservation> evidence = new ArrayList<>(joined == null ? List.of() : joined.evidence());
        evidence.add(observation);
        // Only the last 32 observations are kept, and the center follows them.
        if (evidence.size() > MAX_EVIDENCE) evidence = evidence.subList(evidence.size() - MAX_EVIDENCE, evidence.size());
        Vec3 sum = new Vec3(0.0, 0.0, 0.0);
        for (AcceptedObservation kept : evidence) sum = sum.m_82549_(kept.position());
        UUID placeId = joined == null ? UUID.randomUUID() : joined.placeId();
        // Every observation comes from fire taken, so it is also the latest combat.
        long last = joined == null ? observation.eventTick() : Math.max(joined.lastEvidenceTick(), observation.eventTick());
        encounters.put(placeId, new StrongpointEncounter(placeId, dimension, sum.m_82490_(1.0 / evidence.size()),
                evidence, last, last));
    }

    /** Sorted team ids, copied so callers may change the memory while iterating. */
    public static synchronized List<Integer> teamsWithStrongpoints() {
        return ENCOUNTERS.keySet().stream().sorted().toList();
    }

    public static synchronized Optional<StrongpointEncounter> strongpoint(int teamId, UUID placeId) {
        return Optional.ofNullable(ENCOUNTERS.getOrDefault(teamId, Map.of()).get(placeId));
    }

    /** The team's encounter in that dimension with the highest confidence that is not released. */
    public static synchronized Optional<StrongpointEncounter> strongestActiveStrongpoint(int teamId, String dimension, long now) {
        StrongpointEncounter best = null;
        double bestConfidence = -1.0;
        for (StrongpointEncounter encounter : ENCOUNTERS.getOrDefault(teamId, Map.of()).values()) {
            StrongpointEncounterView view = StrongpointEncounterView.from(encounter, now);
            if (!encounter.dimension().equals(dimension) || view.state() == StrongpointEncounterState.RELEASED
                    || view.confidence() <= bestConfidence) continue;
            best = encounter;
            bestConfidence = view.confidence();
        }
        return Optional.ofNullable(best);
    }

    public static synchronized void clear() {
        ENCOUNTERS.clear();
    }
}
