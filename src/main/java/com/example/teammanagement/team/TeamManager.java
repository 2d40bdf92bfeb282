package com.example.teammanagement.team;

import com.example.teammanagement.cortex.strongpoint.StrongpointLearningSavedData;
import com.example.teammanagement.cortex.strongpoint.StrongpointLeaseManager;
import com.example.teammanagement.cortex.strongpoint.StrongpointPlanLease;
import com.example.teammanagement.cortex.strongpoint.StrongpointTerminationReason;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Team membership by entity id. Team ids are positive; 0 means no team. Entities are looked up in
 * the current server's levels, so members that are not loaded are skipped.
 */
public final class TeamManager {
    private static final Map<Integer, Set<UUID>> MEMBERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> TEAM_OF = new ConcurrentHashMap<>();
    private static final Map<UUID, TeamRole> ROLES = new ConcurrentHashMap<>();
    private static final Map<Integer, UUID> LEADERS = new ConcurrentHashMap<>();

    private TeamManager() {}

    public static int getTeamId(UUID memberId) {
        return memberId == null ? 0 : TEAM_OF.getOrDefault(memberId, 0);
    }

    public static TeamRole getRole(UUID memberId) {
        return memberId == null ? null : ROLES.get(memberId);
    }

    public static LivingEntity getLeaderEntity(int teamId) {
        UUID leader = LEADERS.get(teamId);
        return leader == null ? null : findLiving(leader);
    }

    public static void forEachMemberEntity(int teamId, Consumer<LivingEntity> action) {
        for (UUID memberId : MEMBERS.getOrDefault(teamId, Set.of())) {
            LivingEntity member = findLiving(memberId);
            if (member != null) action.accept(member);
        }
    }

    /** A member of another team moves to this one. */
    public static void addMember(int teamId, UUID memberId, TeamRole role) {
        Integer previous = TEAM_OF.put(memberId, teamId);
        if (previous != null && previous != teamId) MEMBERS.getOrDefault(previous, Set.of()).remove(memberId);
        MEMBERS.computeIfAbsent(teamId, id -> ConcurrentHashMap.newKeySet()).add(memberId);
        ROLES.put(memberId, role);
    }

    public static void setLeader(int teamId, UUID leaderId) {
        LEADERS.put(teamId, leaderId);
    }

    /**
     * Ends the team's lease with TEAM_DELETED, forgets its members and retires its learning
     * identity, so the id's next identity has the next generation. Its strongpoints are kept until
     * they age out, so the planner's next cycle still closes the lease's episode.
     */
    public static void deleteTeam(int teamId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        long now = server == null ? 0L : server.m_129783_().m_46467_();
        StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
        if (lease != null) {
            StrongpointLeaseManager.terminate(teamId, lease.generation(), StrongpointTerminationReason.TEAM_DELETED, now);
        }
        for (UUID memberId : MEMBERS.getOrDefault(teamId, Set.of())) {
            TEAM_OF.remove(memberId, teamId);
            ROLES.remove(memberId);
        }
        MEMBERS.remove(teamId);
        LEADERS.remove(teamId);
        if (server != null) StrongpointLearningSavedData.get(server).teamDeleted(teamId);
    }

    private static LivingEntity findLiving(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }
}
