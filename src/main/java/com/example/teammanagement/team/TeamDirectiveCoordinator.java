package com.example.teammanagement.team;

import com.example.teammanagement.ai.TeamSuppressionGoal;
import com.example.teammanagement.cortex.strongpoint.StrongpointPlanLease;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a strongpoint lease into the team directive that carries it out. Every directive is
 * issued under the lease id, so that StrongpointLeaseManager.terminate can undo it.
 */
public final class TeamDirectiveCoordinator {
    private TeamDirectiveCoordinator() {}

    /**
     * OBSERVE posts a lookout at the member's anchor, SUPPRESS aims each assigned member at the
     * target area and DISENGAGE moves the team to the fallback anchor. OBSERVE and DISENGAGE are
     * rejected without an anchor.
     */
    public static TeamDirectiveOutcome submitStrongpointLease(StrongpointPlanLease lease, ServerLevel level) {
        Vec3 anchor = lease.assignedAnchors().values().stream().findFirst().orElse(null);
        switch (lease.option()) {
            case OBSERVE -> {
                if (anchor == null) return TeamDirectiveOutcome.REJECTED;
                LookoutManager.set(lease.teamId(),
                        new LookoutManager.LookoutOrder(lease.leaseId(), anchor, lease.targetArea()));
            }
            case SUPPRESS -> {
                Map<UUID, Vec3> targets = new LinkedHashMap<>();
                lease.assignedMemberIds().forEach(memberId -> targets.put(memberId, lease.targetArea()));
                TeamSuppressionGoal.setTeamSuppressionTargets(lease.teamId(), targets);
            }
            case DISENGAGE -> {
                if (anchor == null) return TeamDirectiveOutcome.REJECTED;
                TeamOrders.setFromStrongpoint(lease.teamId(), lease.leaseId(), anchor, level.m_46467_());
            }
            default -> { }
        }
        return TeamDirectiveOutcome.ACCEPTED;
    }
}
