/*
 * Checks how TeamBattlefieldMemory groups observations into strongpoint encounters for team 1 in
 * the overworld, and how an encounter's confidence and state follow the evidence still in its time
 * window. observe adds one observation at a chosen x, tick and range. strongest fetches the top
 * active encounter and fails if there is none. The after-each hook clears the shared static memory
 * between tests.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.team.strongpoint.AcceptedObservation;
import com.example.teammanagement.team.strongpoint.StrongpointEncounter;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterState;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterType;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterView;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TeamBattlefieldMemoryTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @AfterEach
    void clear() {
        TeamBattlefieldMemory.clear();
    }

    private static void observe(double x, long tick, boolean longRange) {
        TeamBattlefieldMemory.accept(1, OVERWORLD, new AcceptedObservation(UUID.randomUUID(), new Vec3(x, 64, 0), tick, longRange));
    }

    private static StrongpointEncounter strongest(long now) {
        return TeamBattlefieldMemory.strongestActiveStrongpoint(1, OVERWORLD, now).orElseThrow();
    }

    @Test
    void confidenceAndStateFollowRecentEvidence() {
        observe(0, 0, false);
        StrongpointEncounter encounter = strongest(0);
        assertEquals(StrongpointEncounterType.CLOSE_RANGE, encounter.type());
        // A single close-range observation gives confidence 0.1, which reads as SUSPECTED.
        assertEquals(new StrongpointEncounterView(0.1, StrongpointEncounterState.SUSPECTED), StrongpointEncounterView.from(encounter, 0));
        observe(0, 100, true);
        observe(0, 100, true);
        observe(0, 100, false);
        // Adding two long-range observations makes the encounter LONG_RANGE, even with close-range
        // evidence mixed in.
        assertEquals(StrongpointEncounterType.LONG_RANGE, strongest(100).type());
        // At 600, all four observations are in the window and the encounter reads CONFIRMED.
        assertEquals(StrongpointEncounterState.CONFIRMED, StrongpointEncounterView.from(strongest(100), 600).state());
        // At 601 the first observation drops out of the window, leaving 0.6.
        StrongpointEncounterView later = StrongpointEncounterView.from(strongest(100), 601);
        assertEquals(0.6, later.confidence(), 1e-9);
        // The remaining three give 0.6, which drops the state back to SUSPECTED.
        assertEquals(StrongpointEncounterState.SUSPECTED, later.state());
        for (int i = 0; i < 5; i++) observe(0, 100, true);
        // Five more long-range observations bring confidence to 1.0.
        assertEquals(1.0, StrongpointEncounterView.from(strongest(100), 100).confidence());
        // At 701, the tick-100 evidence is as old as the tick-0 evidence was at 601. With nothing
        // left, the encounter is RELEASED and no longer returned as active.
        assertEquals(StrongpointEncounterState.RELEASED, StrongpointEncounterView.from(strongest(100), 701).state());
        assertTrue(TeamBattlefieldMemory.strongestActiveStrongpoint(1, OVERWORLD, 701).isEmpty());
    }

    @Test
    void observationsJoinWithinEightBlocksAndKeepTheLastThirtyTwo() {
        observe(0, 0, true);
        observe(8, 1, true);
        UUID place = strongest(1).placeId();
        // Points 0 and 8 join, since 8 blocks is within reach, and the center becomes their mean,
        // x 4.
        assertEquals(new Vec3(4, 64, 0), strongest(1).center());
        // 8.1 blocks from the center opens a second encounter.
        observe(12.1, 2, true);
        // The encounter at x 12.1 is a new one; the first encounter keeps its two observations.
        assertEquals(2, TeamBattlefieldMemory.strongpoint(1, place).orElseThrow().evidence().size());
        for (int i = 0; i < 40; i++) observe(4, 3, true);
        // Forty more observations leave only the newest 32.
        assertEquals(32, TeamBattlefieldMemory.strongpoint(1, place).orElseThrow().evidence().size());
        // A released encounter is not joined.
        observe(4, 700, true);
        // By tick 700 the first encounter's evidence from ticks 0 to 3 has expired, so a new
        // observation opens a new place.
        assertNotEquals(place, strongest(700).placeId());
    }
}
