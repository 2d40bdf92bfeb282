/*
 * Holds one strongpoint plan lease as a value: which team, generation, option and members it
 * covers, their anchors, its tick window and current phase. The compact constructor rejects
 * missing required fields and a deadline not after the start, puts the member list in one
 * canonical order and copies the anchors. Phase changes and member removal build new records
 * rather than changing fields.
 */
package com.example.teammanagement.cortex.strongpoint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record StrongpointPlanLease(
        UUID leaseId, int teamId, long generation, StrongpointOption option,
        UUID encounterPlaceId, List<UUID> assignedMemberIds,
        Map<UUID, Vec3> assignedAnchors, Vec3 targetArea, long startTick,
        long deadlineTick, StrongpointOptionPhase phase, String allowedLocalActionEnvelope
) {
    public StrongpointPlanLease {
        if (leaseId == null || teamId <= 0 || generation <= 0 || option == null
                || encounterPlaceId == null || targetArea == null || phase == null) {
            throw new IllegalArgumentException("Lease fields are required");
        }
        // Members are deduplicated and sorted, so the same set always yields an equal list; null
        // becomes an empty list.
        assignedMemberIds = assignedMemberIds == null ? List.of()
                : assignedMemberIds.stream().distinct().sorted().toList();
        // Map.copyOf gives an unmodifiable copy and throws on null keys or values.
        assignedAnchors = assignedAnchors == null ? Map.of() : Map.copyOf(assignedAnchors);
        // Deadline must be later than start; StrongpointLeaseManager.acquire always adds a timeout
        // of at least one tick.
        if (deadlineTick <= startTick) {
            throw new IllegalArgumentException("Lease deadline must follow start tick");
        }
        allowedLocalActionEnvelope = allowedLocalActionEnvelope == null ? "" : allowedLocalActionEnvelope;
    }

    /**
     * Active up to and including the deadline tick, and never in COMPLETE or TERMINATED.
     */
    public boolean activeAt(long nowTick) {
        return phase != StrongpointOptionPhase.COMPLETE
                && phase != StrongpointOptionPhase.TERMINATED
                && nowTick <= deadlineTick;
    }

    public boolean owns(UUID memberId, long expectedGeneration) {
        return memberId != null && generation == expectedGeneration
                && assignedMemberIds.contains(memberId);
    }

    /**
     * Goes back through the constructor, so every check runs again on the new record.
     */
    public StrongpointPlanLease withPhase(StrongpointOptionPhase next) {
        return new StrongpointPlanLease(leaseId, teamId, generation, option,
                encounterPlaceId, assignedMemberIds, assignedAnchors, targetArea,
                startTick, deadlineTick, next, allowedLocalActionEnvelope);
    }
}
