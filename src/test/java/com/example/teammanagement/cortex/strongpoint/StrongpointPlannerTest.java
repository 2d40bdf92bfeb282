/*
 * Runs the whole planner on a Battlefield world: hits feed evidence, ticks advance the lease, and
 * the assertions read the lease, the lookout, team orders, suppression targets and saved learning
 * data. Each test builds a leader, some members and a distant attacker, then steps time in 20-tick
 * jumps through phaseAt. phaseAt returns null once no lease is current, and ended then reads why
 * the last one stopped. The after-each hook turns learning back on and closes the field, so config
 * and world state don't leak into the next test.
 */
package com.example.teammanagement.cortex.strongpoint;

import com.example.teammanagement.Battlefield;
import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamRole;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The planner from hits through the mod's listeners to the lease's start and end. */
class StrongpointPlannerTest {
    private final Battlefield field = new Battlefield();
    private final Mob attacker = field.mob(30, 0, null, null);

    @AfterEach
    void stop() {
        TeamConfig.COMMON.strongpointLearningEnabled.set(true);
        field.close();
    }

    private StrongpointOptionPhase phaseAt(long tick) {
        // Advances the world to the given tick first, so the phase read here is the result of
        // every tick up to then.
        field.tickTo(tick);
        StrongpointPlanLease lease = StrongpointLeaseManager.current(field.team);
        return lease == null ? null : lease.phase();
    }

    private StrongpointTerminationReason ended() {
        return StrongpointLeaseManager.lastTermination(field.team).reason();
    }

    /** A leader and an edge member hit twice from 30 blocks: confidence 0.50, enough for OBSERVE alone. */
    private Mob hitTwiceFromAfar() {
        Mob leader = field.leader(0, 0);
        field.mob(2, 0, TeamRole.EDGE, null);
        field.hit(leader, attacker);
        field.hit(leader, attacker);
        return leader;
    }

    @Test
    void observeWatchesFromTheAnchorAndSucceedsWithoutLearningWhenLearningIsOff() {
        TeamConfig.COMMON.strongpointLearningEnabled.set(false);
        Mob leader = field.leader(0, 0);
        Mob edge = field.mob(2, 0, TeamRole.EDGE, null);
        field.mob(-2, 3, TeamRole.MEMBER, Battlefield.BOW);
        for (int i = 0; i < 3; i++) field.hit(leader, attacker);
        // Confidence 0.75 allows SUPPRESS too; with learning off OBSERVE comes first.
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(20));
        assertEquals(StrongpointOption.OBSERVE, StrongpointLeaseManager.current(field.team).option());
        // OBSERVE publishes its watch point as the team's lookout, between the leader at x 0 and
        // the attacker at x 30.
        assertEquals(new Vec3(14.5, 64, 0.5), LookoutManager.get(field.team).position);
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(40));
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(60));
        // Putting the edge member on the lookout position lets MOVE give way to WATCH.
        edge.m_6034_(14.5, 64, 0.5);
        assertEquals(StrongpointOptionPhase.WATCH, phaseAt(80));
        assertNull(phaseAt(100));
        assertEquals(StrongpointTerminationReason.SUCCESS, ended());
        assertNull(LookoutManager.get(field.team));
        // Learning is off, so the successful episode is not recorded.
        assertEquals(0, StrongpointLearningSavedData.get(field.server).policyFor(field.team).completedEpisodes());
    }

    @Test
    void observeTimesOutWhenTheLookoutNeverArrives() {
        Mob leader = field.leader(0, 0);
        field.mob(2, 0, TeamRole.EDGE, null);
        field.hit(leader, attacker);
        // One hit gives 0.25, below OBSERVE's 0.40.
        assertNull(phaseAt(20));
        field.hit(leader, attacker);
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(40));
        // The lease starts by tick 40, is still live at 200 and is gone by 220, which ends on
        // VALID_TIMEOUT when the lookout never arrives.
        assertNotNull(phaseAt(200));
        assertNull(phaseAt(220));
        assertEquals(StrongpointTerminationReason.VALID_TIMEOUT, ended());
    }

    @Test
    void suppressRunsItsBurstAndScoresTheEpisodeIntoThePolicy() {
        Mob leader = field.leader(0, 0);
        UUID bow = field.mob(-2, 3, TeamRole.MEMBER, Battlefield.BOW).m_20148_();
        UUID crossbow = field.mob(-2, -3, TeamRole.MEMBER, Battlefield.CROSSBOW).m_20148_();
        for (int i = 0; i < 3; i++) field.hit(leader, attacker);
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(20));
        // Both ranged members, and only they, become the team's suppression targets, keyed by
        // their ids.
        assertEquals(java.util.Set.of(bow, crossbow), TeamSuppressionGoal.getTeamSuppressionTargets(field.team).keySet());
        assertEquals("strongpoint active=1 | team=" + field.team + " option=SUPPRESS phase=ACQUIRE generation=1 members=2",
                StrongpointTacticalRuntime.diagnostics());
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(40));
        assertEquals(StrongpointOptionPhase.ESTABLISH, phaseAt(60));
        assertEquals(StrongpointOptionPhase.FIRE_BURSTS, phaseAt(80));
        assertEquals(StrongpointOptionPhase.ASSESS, phaseAt(100));
        assertNull(phaseAt(120));
        assertEquals(StrongpointTerminationReason.SUCCESS, ended());
        // Ending the lease removes the suppression targets it installed.
        assertTrue(TeamSuppressionGoal.getTeamSuppressionTargets(field.team).isEmpty());
        StrongpointLearningSavedData data = StrongpointLearningSavedData.get(field.server);
        StrongpointPolicyV1 policy = data.policyFor(field.team);
        assertEquals(1, policy.completedEpisodes());
        // The episode is scored under the state key that the planner saw at the start, with one
        // visit for SUPPRESS.
        assertEquals(1, policy.snapshotVisits().get("MEDIUM|STRONG|READY|DIRECT|NONE|AUTONOMOUS")
                .get(StrongpointOption.SUPPRESS));
        assertTrue(data.m_77764_());
    }

    @Test
    void disengageFallsBackToTheLeaderInASafetyEmergency() {
        Mob leader = field.leader(0, 0);
        Mob member = field.mob(2, 2, TeamRole.MEMBER, null);
        // Both health values are set low before the single hit, which makes the first lease a
        // DISENGAGE.
        leader.m_21153_(7.0F);
        member.m_21153_(7.0F);
        field.hit(member, attacker);
        assertEquals(StrongpointOptionPhase.FORM, phaseAt(20));
        // DISENGAGE drives the team through a MOVE order and resets it to NONE when it finishes.
        assertEquals(TeamOrders.Order.MOVE, TeamOrders.getOrder(field.team));
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(40));
        assertEquals(StrongpointOptionPhase.HOLD, phaseAt(60));
        assertNull(phaseAt(80));
        assertEquals(StrongpointTerminationReason.SUCCESS, ended());
        assertEquals(TeamOrders.Order.NONE, TeamOrders.getOrder(field.team));
    }

    @Test
    void aPlayersLookoutHoldsThePlannerBackAndStaleEvidenceEndsTheLeaseOnLostConfidence() {
        Mob leader = hitTwiceFromAfar();
        LookoutManager.set(field.team, new LookoutManager.LookoutOrder(UUID.randomUUID(), leader.m_20182_(), attacker.m_20182_()));
        // While a player's lookout is set, no lease starts, even 580 ticks after the hits.
        assertNull(phaseAt(580));
        LookoutManager.clear(field.team);
        // The old hits still start a lease once the lookout clears, but by 620 the evidence is too
        // stale to keep it. The ended episode is still counted.
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(600));
        assertNull(phaseAt(620));
        assertEquals(StrongpointTerminationReason.LOST_CONFIDENCE, ended());
        assertEquals(1, StrongpointLearningSavedData.get(field.server).policyFor(field.team).completedEpisodes());
    }

    @Test
    void aCancelledPlayerOrderNoLongerEndsTheNextLease() {
        hitTwiceFromAfar();
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(20));
        TeamOrders.setOrder(field.team, TeamOrders.Order.MOVE, TeamOrders.OrderSource.PLAYER, 20);
        // Setting a player order ends the current lease at once, without a tick.
        assertEquals(StrongpointTerminationReason.PLAYER_ORDER, ended());
        TeamOrders.setOrder(field.team, TeamOrders.Order.NONE, TeamOrders.OrderSource.PLAYER, 20);
        // After the order is reset to NONE, the same evidence starts a new lease, and it advances
        // normally instead of ending on PLAYER_ORDER.
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(40));
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(60));
    }

    @Test
    void anotherDimensionsTickLeavesTheLeaseAlone() {
        hitTwiceFromAfar();
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(20));
        ServerLevel nether = new ServerLevel(field.server,
                new ResourceKey<>(new ResourceLocation("minecraft", "the_nether")), new DimensionDataStorage(new HashMap<>()));
        // A tick from a different level must not end or advance the overworld lease.
        StrongpointTacticalRuntime.tick(nether);
        assertNotNull(StrongpointLeaseManager.current(field.team));
        assertEquals(StrongpointOptionPhase.MOVE, phaseAt(40));
    }

    @Test
    void aServerStoppedDuringAnObserveLeaseLeavesNoLookoutForTheNextStart() {
        Mob leader = hitTwiceFromAfar();
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(20));
        field.close();
        // The same world opened again in the same process, and the team fights again.
        ServerLifecycleHooks.handleServerAboutToStart(field.server);
        field.hit(leader, attacker);
        field.hit(leader, attacker);
        assertEquals(StrongpointOptionPhase.ACQUIRE, phaseAt(40));
    }
}
