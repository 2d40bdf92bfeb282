/*
 * Checks the lease constructor's normalising and rejecting of inputs, lease activity across the
 * deadline and terminal phases, and one outcome-metrics potential value.
 */
package com.example.teammanagement.cortex.strongpoint;

import static com.example.teammanagement.cortex.strongpoint.StrongpointOptionPhase.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StrongpointPlanLeaseTest {
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2);

    static StrongpointPlanLease lease(UUID id, int team, long deadline) {
        return new StrongpointPlanLease(id, team, 1, StrongpointOption.OBSERVE, A, List.of(B, A, B), null,
                new Vec3(0, 0, 0), 10, deadline, MOVE, null);
    }

    @Test
    void normalisesAndRejects() {
        var lease = lease(A, 1, 20);
        // The list B, A, B collapses to A, B, so the repeat is dropped.
        assertEquals(List.of(A, B), lease.assignedMemberIds());
        // A null envelope reads back as an empty string.
        assertEquals("", lease.allowedLocalActionEnvelope());
        assertThrows(IllegalArgumentException.class, () -> lease(null, 1, 20));
        assertThrows(IllegalArgumentException.class, () -> lease(A, 0, 20));
        // A deadline of 10, equal to the preceding time argument of 10, is rejected.
        assertThrows(IllegalArgumentException.class, () -> lease(A, 1, 10));
    }

    @Test
    void activeThroughDeadlineUntilFinished() {
        var lease = lease(A, 1, 20);
        // The deadline tick counts as active and the next tick does not. COMPLETE and TERMINATED
        // end activity early.
        assertTrue(lease.activeAt(20));
        assertFalse(lease.activeAt(21));
        assertFalse(lease.withPhase(COMPLETE).activeAt(15));
        assertFalse(lease.withPhase(TERMINATED).activeAt(15));
    }

    @Test
    void potentialMatchesCommentExample() {
        assertEquals(0.61, new StrongpointOutcomeMetrics(10, 4, 1, 10, 8, 0, false).potential(), 1e-9);
    }
}
