package com.example.teammanagement.alliance;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Alliances between team ids. An alliance is symmetric, so each pair is stored lower id first.
 */
public final class AllianceManager {
    private static final Set<Long> ALLIANCES = ConcurrentHashMap.newKeySet();

    private AllianceManager() {}

    public static boolean isAllied(int teamA, int teamB) {
        return ALLIANCES.contains(pair(teamA, teamB));
    }

    public static void setAllied(int teamA, int teamB, boolean allied) {
        if (allied) ALLIANCES.add(pair(teamA, teamB));
        else ALLIANCES.remove(pair(teamA, teamB));
    }

    private static long pair(int teamA, int teamB) {
        return ((long) Math.min(teamA, teamB) << 32) | (Math.max(teamA, teamB) & 0xFFFFFFFFL);
    }
}
