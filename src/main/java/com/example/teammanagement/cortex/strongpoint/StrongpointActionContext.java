/*
 * Holds an immutable snapshot of the squad facts that StrongpointActionMask reads when it gates
 * each option; the compact constructor clamps numeric inputs.
 */
package com.example.teammanagement.cortex.strongpoint;

public record StrongpointActionContext(
        boolean explicitPlayerOrder,
        double encounterConfidence,
        int healthyMobileMembers,
        boolean removingObserverLosesLastDefender,
        boolean observationAnchorReachable,
        int rangedReadyMembers,
        boolean ammunitionReady,
        boolean safeSuppressionLane,
        boolean fallbackReachable,
        boolean observationExecutorEnabled,
        boolean safetyEmergency
) {
    /**
     * This shorter constructor sets observationExecutorEnabled to true and safetyEmergency to
     * false, so DISENGAGE is always masked for contexts built this way.
     */
    public StrongpointActionContext(boolean explicitPlayerOrder, double encounterConfidence,
                                    int healthyMobileMembers, boolean removingObserverLosesLastDefender,
                                    boolean observationAnchorReachable, int rangedReadyMembers,
                                    boolean ammunitionReady, boolean safeSuppressionLane,
                                    boolean fallbackReachable) {
        this(explicitPlayerOrder, encounterConfidence, healthyMobileMembers,
                removingObserverLosesLastDefender, observationAnchorReachable, rangedReadyMembers,
                ammunitionReady, safeSuppressionLane, fallbackReachable,
                true, false);
    }

    /**
     * Clamps on every construction: confidence 1.7 becomes 1.0, and -3 members becomes 0, so the
     * mask thresholds never see values out of range.
     */
    public StrongpointActionContext {
        encounterConfidence = Math.max(0.0D, Math.min(1.0D, encounterConfidence));
        healthyMobileMembers = Math.max(0, healthyMobileMembers);
        rangedReadyMembers = Math.max(0, rangedReadyMembers);
    }
}
