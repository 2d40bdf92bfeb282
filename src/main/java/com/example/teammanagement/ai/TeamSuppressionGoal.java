package com.example.teammanagement.ai;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Per-team suppression targets: which member fires on which point.
 */
public final class TeamSuppressionGoal {
    private static final Map<Integer, Map<UUID, Vec3>> TEAM_TARGETS = new ConcurrentHashMap<>();

    private TeamSuppressionGoal() {}

    /** Replaces the team's targets with a copy of the given ones. */
    public static void setTeamSuppressionTargets(int teamId, Map<UUID, Vec3> targets) {
        TEAM_TARGETS.put(teamId, Map.copyOf(targets));
    }

    /** Empty when the team has none. */
    public static Map<UUID, Vec3> getTeamSuppressionTargets(int teamId) {
        return TEAM_TARGETS.getOrDefault(teamId, Map.of());
    }

    public static void removeTeamSuppressionTargets(int teamId) {
        TEAM_TARGETS.remove(teamId);
    }
}
