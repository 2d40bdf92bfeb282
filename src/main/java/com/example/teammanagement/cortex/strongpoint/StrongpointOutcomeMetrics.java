/*
 * Summarises how a strongpoint action went: negative inputs are raised to 0 and potential folds
 * incoming fire, anchor coverage and strength into one score from 0 to 1.
 */
package com.example.teammanagement.cortex.strongpoint;

public record StrongpointOutcomeMetrics(
        int incomingAtStart, int incomingLast100, int validSuppressionAnchors,
        double startingHealthyStrength, double currentHealthyStrength,
        int attributableCasualties, boolean fireStoppedAndThreatDisplaced
) {
    public StrongpointOutcomeMetrics {
        incomingAtStart = Math.max(0, incomingAtStart);
        incomingLast100 = Math.max(0, incomingLast100);
        validSuppressionAnchors = Math.max(0, validSuppressionAnchors);
        startingHealthyStrength = Math.max(0.0, startingHealthyStrength);
        currentHealthyStrength = Math.max(0.0, currentHealthyStrength);
        attributableCasualties = Math.max(0, attributableCasualties);
    }

    /** Weighted blend of fire relief, anchor coverage and strength retention, each in [0, 1]. */
    public double potential() {
        // Example: 10 hits at start and 4 in the last 100 give relief 0.6, 1 anchor gives coverage
        // 0.5, and strength 8 of 10 gives 0.8, so potential is 0.3 + 0.15 + 0.16 = 0.61.
        double fireRelief = 1.0 - clamp(incomingLast100 / (double) Math.max(1, incomingAtStart));
        // Two or more valid anchors give full coverage.
        double coverage = Math.min(1.0, validSuppressionAnchors / 2.0);
        double retention = clamp(
                currentHealthyStrength / Math.max(1.0, startingHealthyStrength));
        return 0.5 * fireRelief + 0.3 * coverage + 0.2 * retention;
    }

    private static double clamp(double value) { return Math.max(0.0, Math.min(1.0, value)); }
}
