/*
 * Keeps at most one strongpoint lease per team in static maps, numbering each lease with a
 * per-team generation that only grows, and mirrors that generation onto each assigned member
 * entity's persistent data. acquire ends any prior lease, records and tags the new one, then hands
 * it to TeamDirectiveCoordinator, and undoes everything if the coordinator does not accept it.
 * Permission checks compare the caller's generation with both the active lease and the member's
 * stored tag, so members still tagged from an older lease fail. Every ending goes through
 * terminate, which clears the tags and related orders and records the reason in LAST_TERMINATION.
 */
package com.example.teammanagement.cortex.strongpoint;

import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamDirectiveCoordinator;
import com.example.teammanagement.team.TeamDirectiveOutcome;
import com.example.teammanagement.team.TeamManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StrongpointLeaseManager {
    private static final String GENERATION_TAG = "tm_strongpoint_lease_generation";
    private static final String LEASE_TAG = "tm_strongpoint_lease_id";
    /**
     * Active lease per team id; an entry is replaced whole, by updatePhase or preemptMember,
     * rather than changed in place.
     */
    private static final Map<Integer, StrongpointPlanLease> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Last generation issued per team; terminate leaves it, so the next acquire still counts up,
     * and only clear() resets it.
     */
    private static final Map<Integer, Long> GENERATIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, Termination> LAST_TERMINATION = new ConcurrentHashMap<>();

    private StrongpointLeaseManager() {}

    @Nullable
    public static synchronized StrongpointPlanLease acquire(
            int teamId,
            StrongpointOption option,
            UUID encounterPlaceId,
            List<UUID> assignedMembers,
            Map<UUID, Vec3> anchors,
            Vec3 targetArea,
            long nowTick,
            ServerLevel level
    ) {
        // Lease options are limited to the three that enabledInV1 allows; a null or empty member
        // list or a missing place, target or level gives null with no state change.
        if (teamId <= 0 || option == null || !option.enabledInV1() || encounterPlaceId == null
                || assignedMembers == null || assignedMembers.isEmpty()
                || targetArea == null || level == null) return null;
        // A standing player order (source PLAYER and order not NONE) blocks any new lease.
        if (TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE) {
            return null;
        }

        StrongpointPlanLease previous = ACTIVE.get(teamId);
        // The older lease is ended as REPLACED before the counter moves, so its tags and orders
        // are cleared first.
        if (previous != null) terminate(teamId, previous.generation(),
                StrongpointTerminationReason.REPLACED, nowTick);

        // merge starts a team at 1 and adds 1 on each call: the first lease is generation 1 and
        // the next is 2, so 0 never names a lease.
        long generation = GENERATIONS.merge(teamId, 1L, Long::sum);
        UUID leaseId = UUID.randomUUID();
        // Lifetime in ticks: an OBSERVE lease begun at tick 1000 has deadline 1160, while SUPPRESS
        // or DISENGAGE gives 1240.
        int timeout = switch (option) {
            case OBSERVE -> 160;
            case SUPPRESS, DISENGAGE -> 240;
            default -> 1;
        };
        // DISENGAGE starts at FORM and the other options at ACQUIRE, the first phase their
        // StrongpointOptionMachine branch handles.
        StrongpointOptionPhase initialPhase = option == StrongpointOption.DISENGAGE
                ? StrongpointOptionPhase.FORM : StrongpointOptionPhase.ACQUIRE;
        StrongpointPlanLease lease = new StrongpointPlanLease(leaseId, teamId, generation, option,
                encounterPlaceId, assignedMembers, anchors, targetArea, nowTick, nowTick + timeout,
                initialPhase, "aim_strafe_reload_immediate_cover");
        // The lease is stored and its members tagged before submission, so checks made while the
        // coordinator handles it already succeed.
        ACTIVE.put(teamId, lease);
        tagAssignments(lease);
        // A rejection is thrown and caught below along with any coordinator exception, so every
        // failure ends as EXECUTOR_FAULT with tags cleared and null returned.
        try {
            TeamDirectiveOutcome outcome = TeamDirectiveCoordinator.submitStrongpointLease(lease, level);
            if (outcome == TeamDirectiveOutcome.ACCEPTED || outcome == TeamDirectiveOutcome.NO_CHANGE) {
                return lease;
            }
            throw new IllegalStateException("Strongpoint directive rejected: " + outcome);
        } catch (Throwable failure) {
            terminate(teamId, generation, StrongpointTerminationReason.EXECUTOR_FAULT, nowTick);
            return null;
        }
    }

    @Nullable
    public static StrongpointPlanLease current(int teamId) { return ACTIVE.get(teamId); }

    /**
     * True only when the lease has this option, lists the member, and the member's stored tag
     * equals the lease generation; a member whose entity cannot be found reads 0 and fails.
     */
    public static boolean canExecute(int teamId, UUID memberId, StrongpointOption option) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        return lease != null && lease.option() == option && lease.assignedMemberIds().contains(memberId)
                && generationTag(memberId, teamId) == lease.generation();
    }

    /** Returns the active lease generation for an assigned member of the given option, or 0. */
    public static long generationForMember(int teamId, UUID memberId, StrongpointOption option) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        return lease != null && lease.option() == option && lease.assignedMemberIds().contains(memberId)
                ? lease.generation() : 0L;
    }

    /**
     * Like canExecute but against a generation the caller holds, so work begun under an older
     * lease fails once a newer one exists.
     */
    public static boolean validateGeneration(
            int teamId, UUID memberId, StrongpointOption option, long generation
    ) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        return lease != null && lease.option() == option && lease.owns(memberId, generation)
                && generationTag(memberId, teamId) == generation;
    }

    /**
     * Swaps in a copy with the new phase; a stale generation or null phase returns false and
     * changes nothing.
     */
    public static synchronized boolean updatePhase(
            int teamId, long generation, StrongpointOptionPhase phase
    ) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation || phase == null) return false;
        ACTIVE.put(teamId, lease.withPhase(phase));
        return true;
    }

    /**
     * Ends the lease only if the generation still matches, so a second call or a late call for a
     * replaced lease returns false and has no effect.
     */
    public static synchronized boolean terminate(
            int teamId, long generation, StrongpointTerminationReason reason, long nowTick
    ) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation) return false;
        // Removal comes first, so checks made during the cleanup below already find no lease.
        ACTIVE.remove(teamId);
        clearAssignmentTags(lease);
        if (lease.option() == StrongpointOption.OBSERVE) {
            LookoutManager.LookoutOrder lookout = LookoutManager.get(teamId);
            // A lookout is cleared only when its commanderUUID equals this lease's id, so lookouts
            // set by anything else stay.
            if (lookout != null && lease.leaseId().equals(lookout.commanderUUID)) {
                LookoutManager.clear(teamId);
            }
        }
        TeamOrders.clearFromStrongpoint(teamId, lease.leaseId(), nowTick);
        if (lease.option() == StrongpointOption.SUPPRESS) {
            TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
        }
        // A null reason is recorded as EXECUTOR_FAULT.
        LAST_TERMINATION.put(teamId, new Termination(lease.leaseId(), generation,
                reason == null ? StrongpointTerminationReason.EXECUTOR_FAULT : reason, nowTick));
        return true;
    }

    /**
     * Ends whatever lease is active with reason PLAYER_ORDER, whatever its generation.
     */
    public static void revokeForPlayerOrder(int teamId, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease != null) terminate(teamId, lease.generation(),
                StrongpointTerminationReason.PLAYER_ORDER, nowTick);
    }

    /**
     * Ends whatever lease is active as REPLACED.
     */
    public static void revokeForCommanderOrder(int teamId, long nowTick) {
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease != null) terminate(teamId, lease.generation(),
                StrongpointTerminationReason.REPLACED, nowTick);
    }

    /**
     * Removes one member and its anchor from the lease after safety preemption.
     * Losing the final assignee ends the lease.
     */
    public static synchronized void preemptMember(
            int teamId, UUID memberId, long generation, long nowTick
    ) {
        // A stale generation or a member not on the lease leaves everything as it was.
        StrongpointPlanLease lease = ACTIVE.get(teamId);
        if (lease == null || lease.generation() != generation
                || !lease.assignedMemberIds().contains(memberId)) return;
        // Example: members [a, b] and a is preempted, so the lease is rebuilt with [b] and b's
        // anchor; preempting b next finds the list empty and terminates with SAFETY_PREEMPTION.
        clearAssignmentTag(memberId, generation);
        List<UUID> remaining = new ArrayList<>(lease.assignedMemberIds());
        remaining.remove(memberId);
        if (remaining.isEmpty()) {
            terminate(teamId, generation, StrongpointTerminationReason.SAFETY_PREEMPTION, nowTick);
            return;
        }
        Map<UUID, Vec3> anchors =
                new LinkedHashMap<>(lease.assignedAnchors());
        anchors.remove(memberId);
        // The rebuilt lease keeps the same id, generation, deadline and phase, so the remaining
        // members' tags and generation checks stay valid.
        ACTIVE.put(teamId, new StrongpointPlanLease(
                lease.leaseId(), teamId, generation, lease.option(), lease.encounterPlaceId(),
                remaining, anchors, lease.targetArea(), lease.startTick(), lease.deadlineTick(),
                lease.phase(), lease.allowedLocalActionEnvelope()));
    }

    @Nullable
    public static Termination lastTermination(int teamId) { return LAST_TERMINATION.get(teamId); }

    /**
     * Clears member tags before emptying the maps, because clearAssignmentTags needs each lease's
     * members and generation; generations then restart at 1.
     */
    public static synchronized void clear() {
        for (StrongpointPlanLease lease : List.copyOf(ACTIVE.values())) {
            clearAssignmentTags(lease);
        }
        ACTIVE.clear();
        GENERATIONS.clear();
        LAST_TERMINATION.clear();
    }

    /**
     * Walks the team's member entities and writes the generation and lease id tags only on those
     * whose id is in the lease's member list.
     */
    private static void tagAssignments(StrongpointPlanLease lease) {
        TeamManager.forEachMemberEntity(lease.teamId(), member -> {
            if (!lease.assignedMemberIds().contains(member.m_20148_())) return;
            member.getPersistentData().m_128356_(GENERATION_TAG, lease.generation());
            member.getPersistentData().m_128359_(LEASE_TAG, lease.leaseId().toString());
        });
    }

    private static void clearAssignmentTags(StrongpointPlanLease lease) {
        for (UUID memberId : lease.assignedMemberIds()) {
            clearAssignmentTag(memberId, lease.generation());
        }
    }

    /**
     * Tags are removed only when the stored generation equals the given one, so a member already
     * tagged by a newer lease keeps its tags.
     */
    private static void clearAssignmentTag(UUID memberId, long generation) {
        LivingEntity direct = findLiving(memberId);
        if (direct != null) {
            CompoundTag tag = direct.getPersistentData();
            if (tag.m_128454_(GENERATION_TAG) == generation) {
                tag.m_128473_(GENERATION_TAG);
                tag.m_128473_(LEASE_TAG);
            }
            return;
        }
        // If no living entity with that id is found in any level, the member's team is walked
        // instead and any member carrying that generation has its tags removed.
        TeamManager.forEachMemberEntity(TeamManager.getTeamId(memberId), member -> {
            CompoundTag tag = member.getPersistentData();
            if (tag.m_128454_(GENERATION_TAG) == generation) {
                tag.m_128473_(GENERATION_TAG);
                tag.m_128473_(LEASE_TAG);
            }
        });
    }

    /**
     * Looks up the entity in every level first and, failing that, among the team's members; 0 is
     * returned when neither finds it.
     */
    private static long generationTag(UUID memberId, int teamId) {
        LivingEntity direct = findLiving(memberId);
        if (direct != null) return direct.getPersistentData().m_128454_(GENERATION_TAG);
        // A one-element array holds the result so the lambda can write to it.
        long[] value = {0L};
        TeamManager.forEachMemberEntity(teamId, member -> {
            if (memberId.equals(member.m_20148_())) value[0] = member.getPersistentData().m_128454_(GENERATION_TAG);
        });
        return value[0];
    }

    /**
     * Returns null when no server is running, the id is null, or the entity found is not a
     * LivingEntity.
     */
    private static LivingEntity findLiving(UUID memberId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || memberId == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(memberId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Kept per team after a lease ends so its id, generation, reason and tick can still be read.
     */
    public record Termination(
            UUID leaseId, long generation, StrongpointTerminationReason reason, long tick
    ) {}
}
