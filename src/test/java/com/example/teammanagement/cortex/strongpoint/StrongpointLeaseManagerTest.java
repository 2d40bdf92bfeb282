/*
 * Drives strongpoint leases on a Battlefield server and checks the planner's results through the
 * order and goal stores. The tests cover each v1 option's directive and its undoing by terminate,
 * rejection when the directive fails, stale generations, revocation by commander and player
 * orders, and safety preemption of downed, deserting or hostile-targeting members. A final test
 * deletes the team, which ends its lease and advances its learning generation. Each test instance
 * builds its own Battlefield, so it gets a fresh team id, and closes it afterwards to reset the
 * mod's static state.
 */
package com.example.teammanagement.cortex.strongpoint;

import com.example.teammanagement.Battlefield;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Leases, their directives and their revocation, as the planner and the orders join them. */
class StrongpointLeaseManagerTest {
    /**
     * Same x as the attacker mobs placed at (30, 0) in the planner tests.
     */
    private static final Vec3 TARGET = new Vec3(30, 64, 0);
    private final Battlefield field = new Battlefield();
    /**
     * Starts as EDGE; some tests re-add it as MEMBER after it has been hit.
     */
    private final Mob member = field.mob(0, 0, TeamRole.EDGE, null);
    private final UUID id = member.m_20148_();

    @AfterEach
    void stop() {
        // Restores the downed switch before closing, since one test turns it off partway through.
        TeamConfig.COMMON.downedEnabled.set(true);
        field.close();
    }

    /**
     * Acquires for the single member with the given anchors, aimed at TARGET at the current game
     * time; returns null when the lease is refused.
     */
    private StrongpointPlanLease acquire(StrongpointOption option, Map<UUID, Vec3> anchors) {
        return StrongpointLeaseManager.acquire(field.team, option, UUID.randomUUID(), List.of(id), anchors,
                TARGET, field.level.m_46467_(), field.level);
    }

    private StrongpointTerminationReason ended() {
        return StrongpointLeaseManager.lastTermination(field.team).reason();
    }

    @Test
    void eachOptionIssuesItsDirectiveAndTerminateUndoesIt() {
        Vec3 anchor = new Vec3(14, 64, 0);
        // All three options run on one team, so each pass also shows the previous terminate left
        // nothing behind.
        for (StrongpointOption option : List.of(StrongpointOption.OBSERVE, StrongpointOption.SUPPRESS, StrongpointOption.DISENGAGE)) {
            StrongpointPlanLease lease = acquire(option, Map.of(id, anchor));
            assertTrue(StrongpointLeaseManager.canExecute(field.team, id, option));
            assertTrue(StrongpointLeaseManager.validateGeneration(field.team, id, option, lease.generation()));
            switch (option) {
                case OBSERVE -> assertEquals(lease.leaseId(), LookoutManager.get(field.team).commanderUUID);
                case SUPPRESS -> assertEquals(Map.of(id, TARGET), TeamSuppressionGoal.getTeamSuppressionTargets(field.team));
                default -> assertEquals(TeamOrders.OrderSource.STRONGPOINT, TeamOrders.getLastOrderSource(field.team));
            }
            // After terminate, every directive store is checked, not only the one this option
            // used.
            assertTrue(StrongpointLeaseManager.terminate(field.team, lease.generation(), StrongpointTerminationReason.SUCCESS, 5));
            assertFalse(StrongpointLeaseManager.canExecute(field.team, id, option));
            assertNull(LookoutManager.get(field.team));
            assertTrue(TeamSuppressionGoal.getTeamSuppressionTargets(field.team).isEmpty());
            assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(field.team));
        }
    }

    @Test
    void aRejectedDirectiveLeavesNoLeaseAndNoTags() {
        // OBSERVE without an anchor makes the coordinator reject the directive, so acquire yields
        // null and the ending is EXECUTOR_FAULT.
        assertNull(acquire(StrongpointOption.OBSERVE, Map.of()));
        assertNull(StrongpointLeaseManager.current(field.team));
        assertFalse(member.getPersistentData().m_128441_("tm_strongpoint_lease_generation"));
        assertEquals(StrongpointTerminationReason.EXECUTOR_FAULT, ended());
    }

    @Test
    void aReplacedGenerationIsStale() {
        StrongpointPlanLease first = acquire(StrongpointOption.SUPPRESS, Map.of(id, TARGET));
        StrongpointPlanLease second = acquire(StrongpointOption.SUPPRESS, Map.of(id, TARGET));
        // Re-acquiring raises the generation by one, after which the old generation fails both
        // validation and phase updates.
        assertEquals(first.generation() + 1, second.generation());
        assertFalse(StrongpointLeaseManager.validateGeneration(field.team, id, StrongpointOption.SUPPRESS, first.generation()));
        assertFalse(StrongpointLeaseManager.updatePhase(field.team, first.generation(), StrongpointOptionPhase.MOVE));
        assertTrue(StrongpointLeaseManager.validateGeneration(field.team, id, StrongpointOption.SUPPRESS, second.generation()));
    }

    @Test
    void playerAndCommanderOrdersRevokeTheLease() {
        acquire(StrongpointOption.SUPPRESS, Map.of(id, TARGET));
        // A commander order ends the lease as REPLACED, a player order as PLAYER_ORDER.
        TeamOrders.setOrder(field.team, TeamOrders.Order.MOVE, TeamOrders.OrderSource.COMMANDER, 1);
        assertEquals(StrongpointTerminationReason.REPLACED, ended());
        acquire(StrongpointOption.SUPPRESS, Map.of(id, TARGET));
        TeamOrders.setOrder(field.team, TeamOrders.Order.MOVE, TeamOrders.OrderSource.PLAYER, 2);
        assertEquals(StrongpointTerminationReason.PLAYER_ORDER, ended());
        // A standing player order refuses the next lease.
        assertNull(acquire(StrongpointOption.SUPPRESS, Map.of(id, TARGET)));
    }

    @Test
    void downedDesertingAndHostileTargetedMembersArePreempted() {
        Mob attacker = field.mob(30, 0, null, null);
        Mob ally = field.mob(5, 5, null, null);
        TeamManager.addMember(field.team + 1000, ally.m_20148_(), TeamRole.MEMBER);
        // The ally is in an allied team, so the archer targeting it later is not hostile.
        AllianceManager.setAllied(field.team, field.team + 1000, true);
        field.leader(0, 8);
        Mob archer = field.mob(-2, 3, TeamRole.MEMBER, Battlefield.BOW);
        Mob crossbow = field.mob(-2, -3, TeamRole.MEMBER, Battlefield.CROSSBOW);
        // Three hits from 30 blocks; if each counts as qualifying long-range evidence, confidence
        // is 3 × 0.25 = 0.75, which clears the 0.65 SUPPRESS threshold.
        for (int i = 0; i < 3; i++) field.hit(member, attacker);
        TeamManager.addMember(field.team, id, TeamRole.MEMBER);
        field.tickTo(20);
        // Only the bow and crossbow holders are assigned, in sorted id order.
        assertEquals(List.of(archer.m_20148_(), crossbow.m_20148_()).stream().sorted().toList(),
                StrongpointLeaseManager.current(field.team).assignedMemberIds());
        archer.m_6710_(ally);
        TeamConfig.COMMON.downedEnabled.set(false);
        // With the downed feature off, the downed crossbow holder stays assigned at tick 40.
        DownedManager.setDowned(crossbow.m_20148_(), true);
        field.tickTo(40);
        assertEquals(2, StrongpointLeaseManager.current(field.team).assignedMemberIds().size());
        // Once the feature is back on, the crossbow holder is dropped by tick 60, while the
        // archer, which targets only an ally, stays.
        TeamConfig.COMMON.downedEnabled.set(true);
        field.tickTo(60);
        assertEquals(List.of(archer.m_20148_()), StrongpointLeaseManager.current(field.team).assignedMemberIds());
        // Turning the last assigned member into a deserter ends the lease by tick 80.
        TeamManager.addMember(field.team, archer.m_20148_(), TeamRole.DESERTER);
        field.tickTo(80);
        assertEquals(StrongpointTerminationReason.SAFETY_PREEMPTION, ended());
        // A neutral ending leaves the policy alone.
        assertEquals(0, StrongpointLearningSavedData.get(field.server).policyFor(field.team).completedEpisodes());
    }

    @Test
    void aHostileTargetPreemptsTheLease() {
        Mob attacker = field.mob(30, 0, null, null);
        field.leader(0, 8);
        Mob archer = field.mob(-2, 3, TeamRole.MEMBER, Battlefield.BOW);
        TeamManager.addMember(field.team, id, TeamRole.MEMBER);
        for (int i = 0; i < 3; i++) field.hit(member, attacker);
        field.tickTo(20);
        // Targeting the hostile attacker, unlike the ally above, ends the lease by tick 40.
        archer.m_6710_(attacker);
        field.tickTo(40);
        assertEquals(StrongpointTerminationReason.SAFETY_PREEMPTION, ended());
    }

    @Test
    void deletingTheTeamEndsItsLeaseAndStartsANewLearningGeneration() {
        StrongpointLearningSavedData data = StrongpointLearningSavedData.get(field.server);
        int generation = data.identityFor(field.team).generation();
        Mob attacker = field.mob(30, 0, null, null);
        field.leader(0, 8);
        // Two hits; as long-range evidence they give 0.5, which is enough for OBSERVE at 0.40 but
        // below the 0.65 SUPPRESS threshold.
        field.hit(member, attacker);
        field.hit(member, attacker);
        field.tickTo(20);
        // Deleted at tick 20, after the planner has had a cycle to acquire a lease.
        TeamManager.deleteTeam(field.team);
        assertEquals(StrongpointTerminationReason.TEAM_DELETED, ended());
        // The next planner cycle closes the episode of the deleted team's lease.
        field.tickTo(40);
        // By tick 40 no lease is active, and the deleted id's next identity is one generation
        // higher.
        assertEquals("strongpoint active=0", StrongpointTacticalRuntime.diagnostics());
        assertEquals(generation + 1, data.identityFor(field.team).generation());
    }
}
