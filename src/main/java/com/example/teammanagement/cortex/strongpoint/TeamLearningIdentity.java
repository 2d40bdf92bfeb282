/*
 * Pairs a non-null UUID with a positive generation, throwing IllegalArgumentException at
 * construction otherwise.
 */
package com.example.teammanagement.cortex.strongpoint;

import java.util.UUID;

public record TeamLearningIdentity(UUID id, int generation) {
    public TeamLearningIdentity {
        if (id == null || generation <= 0) {
            throw new IllegalArgumentException("Learning identity must be stable and versioned");
        }
    }
}
