/*
 * Computes one step of a strongpoint lease from its phase and a snapshot of signals, returning the
 * next phase or an ending reason while changing no state itself. update applies checks common to
 * every option in fixed priority, then the deadline, then hands the step to a per-option branch.
 * Each branch first checks that its preconditions still hold and then moves through its own phase
 * sequence: OBSERVE uses ACQUIRE, MOVE and WATCH; SUPPRESS uses ACQUIRE, MOVE, ESTABLISH,
 * FIRE_BURSTS and ASSESS; DISENGAGE uses FORM, MOVE and HOLD.
 */
package com.example.teammanagement.cortex.strongpoint;

public final class StrongpointOptionMachine {
    private StrongpointOptionMachine() {}

    public static Transition update(StrongpointPlanLease lease, Signals s, long nowTick) {
        if (lease == null || s == null) return Transition.terminated(StrongpointTerminationReason.EXECUTOR_FAULT);
        // Order sets priority when several signals hold at once: a player order wins over safety
        // preemption, which wins over world and destination loss.
        if (s.playerOrder()) return Transition.terminated(StrongpointTerminationReason.PLAYER_ORDER);
        if (s.safetyPreempted()) return Transition.terminated(StrongpointTerminationReason.SAFETY_PREEMPTION);
        if (s.worldInvalidated()) return Transition.terminated(StrongpointTerminationReason.WORLD_INVALIDATED);
        if (s.destinationUnloaded()) return Transition.terminated(StrongpointTerminationReason.DESTINATION_UNLOADED);
        // Confidence below 0.40 ends OBSERVE and SUPPRESS, e.g. 0.35 gives LOST_CONFIDENCE, but
        // DISENGAGE carries on at any confidence.
        if (s.confidence() < 0.40 && lease.option() != StrongpointOption.DISENGAGE) {
            return Transition.terminated(StrongpointTerminationReason.LOST_CONFIDENCE);
        }
        // Strictly greater, so the deadline tick itself still runs a step, matching
        // StrongpointPlanLease.activeAt.
        if (nowTick > lease.deadlineTick()) return Transition.terminated(StrongpointTerminationReason.VALID_TIMEOUT);

        return switch (lease.option()) {
            case OBSERVE -> observe(lease.phase(), s);
            case SUPPRESS -> suppress(lease.phase(), s);
            case DISENGAGE -> disengage(lease.phase(), s);
            default -> Transition.terminated(StrongpointTerminationReason.EXECUTOR_FAULT);
        };
    }

    private static Transition observe(StrongpointOptionPhase phase, Signals s) {
        // The anchor is checked on every step, so losing it ends the lease in any phase.
        if (!s.anchorValid()) return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        return switch (phase) {
            case ACQUIRE -> Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE -> s.assignedReady()
                    ? Transition.advance(StrongpointOptionPhase.WATCH) : Transition.stay(phase);
            // Completes on a fresh qualifying observation or after 60 clear ticks; 59 without an
            // observation keeps watching.
            case WATCH -> s.freshQualifyingObservation() || s.visualClearanceTicks() >= 60
                    ? Transition.completed() : Transition.stay(phase);
            // A phase outside this option's sequence neither advances nor ends the lease.
            default -> Transition.stay(phase);
        };
    }

    private static Transition suppress(StrongpointOptionPhase phase, Signals s) {
        if (!s.rangedCapability()) {
            return Transition.terminated(StrongpointTerminationReason.NO_RANGED_CAPABILITY);
        }
        // A missing anchor and an unsafe lane are both reported as NO_VALID_ANCHOR.
        if (!s.anchorValid() || !s.safeLane()) {
            return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        }
        return switch (phase) {
            case ACQUIRE -> Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE -> s.assignedReady()
                    ? Transition.advance(StrongpointOptionPhase.ESTABLISH) : Transition.stay(phase);
            // ESTABLISH reuses assignedReady, so with it true each step moves one phase: MOVE to
            // ESTABLISH, then to FIRE_BURSTS.
            case ESTABLISH -> s.assignedReady()
                    ? Transition.advance(StrongpointOptionPhase.FIRE_BURSTS) : Transition.stay(phase);
            case FIRE_BURSTS -> s.permittedBursts() > 0
                    ? Transition.advance(StrongpointOptionPhase.ASSESS) : Transition.stay(phase);
            // Completes once 100 quiet ticks are reported; fewer keeps assessing.
            case ASSESS -> s.quietTicks() >= 100 ? Transition.completed() : Transition.stay(phase);
            default -> Transition.stay(phase);
        };
    }

    private static Transition disengage(StrongpointOptionPhase phase, Signals s) {
        if (!s.fallbackReachable()) {
            return Transition.terminated(StrongpointTerminationReason.NO_SAFE_FALLBACK);
        }
        return switch (phase) {
            case FORM -> Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE -> s.assignedReady()
                    ? Transition.advance(StrongpointOptionPhase.HOLD) : Transition.stay(phase);
            // Succeeds only when all survivors are safe and at least 60 quiet ticks have passed;
            // either alone waits.
            case HOLD -> s.allSurvivorsSafe() && s.quietTicks() >= 60
                    ? Transition.completed() : Transition.stay(phase);
            default -> Transition.stay(phase);
        };
    }

    public record Signals(
            boolean playerOrder, boolean safetyPreempted, boolean worldInvalidated,
            boolean destinationUnloaded, double confidence, boolean anchorValid,
            boolean assignedReady, boolean freshQualifyingObservation,
            int visualClearanceTicks, boolean rangedCapability, boolean safeLane,
            int permittedBursts, int quietTicks, boolean fallbackReachable,
            boolean allSurvivorsSafe
    ) {
        /**
         * Clamping lets callers pass raw values: confidence 1.7 becomes 1.0 and negative tick or
         * burst counts become 0.
         */
        public Signals {
            confidence = Math.max(0.0, Math.min(1.0, confidence));
            visualClearanceTicks = Math.max(0, visualClearanceTicks);
            permittedBursts = Math.max(0, permittedBursts);
            quietTicks = Math.max(0, quietTicks);
        }
    }

    public record Transition(
            StrongpointOptionPhase nextPhase, StrongpointTerminationReason termination
    ) {
        /**
         * stay and advance build identical records, so the two names only show intent at the call
         * site.
         */
        public static Transition stay(StrongpointOptionPhase phase) { return new Transition(phase, null); }
        public static Transition advance(StrongpointOptionPhase phase) { return new Transition(phase, null); }
        public static Transition completed() {
            return new Transition(StrongpointOptionPhase.COMPLETE, StrongpointTerminationReason.SUCCESS);
        }
        public static Transition terminated(StrongpointTerminationReason reason) {
            return new Transition(StrongpointOptionPhase.TERMINATED, reason);
        }
        /**
         * Also true for completed(), which carries SUCCESS, so callers must read termination to
         * tell success from failure.
         */
        public boolean terminal() { return termination != null; }
    }
}
