/*
 * Checks the strongpoint option state machine and the combat preemption rule as plain functions,
 * with no world running. The run helper builds a throwaway lease with deadline 100 at a given
 * phase, plus a Signals record set from a letter string, and calls StrongpointOptionMachine.update
 * once. The end, chain and stays helpers wrap run to read the termination or the next phase. The
 * tests then fix the order in which termination reasons win and the count thresholds that move
 * each option forward.
 */
package com.example.teammanagement.cortex.strongpoint;

import static com.example.teammanagement.cortex.strongpoint.StrongpointOption.*;
import static com.example.teammanagement.cortex.strongpoint.StrongpointOptionPhase.*;
import static com.example.teammanagement.cortex.strongpoint.StrongpointOptionPhase.HOLD;
import static com.example.teammanagement.cortex.strongpoint.StrongpointTerminationReason.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.teammanagement.cortex.strongpoint.StrongpointOptionMachine.*;
import java.util.UUID;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StrongpointOptionMachineTest {
    // Letters set signals: p order, s safety, w world, d unloaded, a anchor, r ready, f fresh,
    // g ranged, l lane, b fallback, v survivors safe; n fills the counts.
    static Transition run(StrongpointOption o, StrongpointOptionPhase ph, String on, double conf, int n, long now) {
        boolean[] f = new boolean[11];
        // Each letter of "pswdarfglbv" sets the flag at its own position. For example, "ar" sets
        // only anchor (index 4) and ready (index 5); letters not in that string are ignored.
        for (int i = 0; i < 11; i++) f[i] = on.indexOf("pswdarfglbv".charAt(i)) >= 0;
        // The lease deadline argument is 100, so any now above 100 is past it. The value n fills
        // all three count slots of Signals at once.
        return StrongpointOptionMachine.update(new StrongpointPlanLease(UUID.randomUUID(), 1, 1, o, UUID.randomUUID(),
                null, null, new Vec3(0, 0, 0), 0, 100, ph, null),
                new Signals(f[0], f[1], f[2], f[3], conf, f[4], f[5], f[6], n, f[7], f[8], n, n, f[9], f[10]), now);
    }

    static StrongpointTerminationReason end(StrongpointOption o, String on, double conf, long now) {
        // DISENGAGE starts from FORM and every other option starts from ACQUIRE.
        return run(o, o == DISENGAGE ? FORM : ACQUIRE, on, conf, 0, now).termination();
    }

    static void chain(StrongpointOption o, String on, int n, StrongpointOptionPhase... p) {
        for (int i = 0; i + 1 < p.length; i++) {
            // Runs from each phase to the next with confidence 1 at tick 50, well before the
            // deadline.
            assertEquals(p[i + 1], run(o, p[i], on, 1, n, 50).nextPhase(), o + " " + p[i]);
        }
    }

    static void stays(StrongpointOption o, String on, int n, StrongpointOptionPhase... p) {
        for (StrongpointOptionPhase ph : p) chain(o, on, n, ph, ph);
    }

    @Test
    void terminationPriorityAndDeadline() {
        // At tick 101, one past the deadline, each line drops the winning flag. This shows the
        // order: player order, safety, world, unloaded destination, low confidence, and plain
        // timeout last.
        assertEquals(PLAYER_ORDER, end(OBSERVE, "pswd", 0, 101));
        assertEquals(SAFETY_PREEMPTION, end(OBSERVE, "swd", 0, 101));
        assertEquals(WORLD_INVALIDATED, end(OBSERVE, "wd", 0, 101));
        assertEquals(DESTINATION_UNLOADED, end(OBSERVE, "d", 0, 101));
        assertEquals(LOST_CONFIDENCE, end(OBSERVE, "", 0.39, 101));
        assertEquals(VALID_TIMEOUT, end(OBSERVE, "", 0.40, 101));
        // Tick 100 equals the deadline and gives no termination, so the lease is still live on the
        // deadline tick itself.
        assertNull(end(OBSERVE, "a", 1, 100));
        assertNull(end(DISENGAGE, "b", 0, 50));
    }

    @Test
    void phaseChains() {
        chain(OBSERVE, "ar", 60, ACQUIRE, MOVE, WATCH, COMPLETE);
        chain(OBSERVE, "af", 0, WATCH, COMPLETE);
        // With only the anchor set, a count of 59 keeps MOVE and WATCH in place, while the chain
        // above advances them at 60.
        stays(OBSERVE, "a", 59, MOVE, WATCH);
        chain(SUPPRESS, "argl", 100, ACQUIRE, MOVE, ESTABLISH, FIRE_BURSTS, ASSESS, COMPLETE);
        // Without ready and at count 0, SUPPRESS holds in MOVE, ESTABLISH and FIRE_BURSTS; ASSESS
        // holds at a count of 99 and completes at 100.
        stays(SUPPRESS, "agl", 0, MOVE, ESTABLISH, FIRE_BURSTS);
        stays(SUPPRESS, "argl", 99, ASSESS);
        chain(DISENGAGE, "rbv", 60, FORM, MOVE, HOLD, COMPLETE);
        // DISENGAGE leaves HOLD only with both the survivors-safe flag and a count of 60.
        stays(DISENGAGE, "rb", 60, HOLD);
        stays(DISENGAGE, "rbv", 59, HOLD);
        assertEquals(SUCCESS, run(DISENGAGE, HOLD, "rbv", 1, 60, 50).termination());
    }

    // Flags: o order, u member unavailable, h hostile seen, d recently damaged.
    static String pre(StrongpointOption o, String f) {
        var d = StrongpointCombatPreemption.decide(o, f.contains("o"), f.contains("u"),
                f.contains("h"), f.contains("d"));
        return d.preempted() ? d.reason() : "";
    }

    @Test
    void preemption() {
        // Dropping the winning flag on each line gives the order: explicit order, member
        // unavailable, hostile target, recent damage. DISENGAGE ignores the last two.
        assertEquals("explicit_player_order", pre(OBSERVE, "ouhd"));
        assertEquals("member_unavailable", pre(OBSERVE, "uhd"));
        assertEquals("direct_hostile_target", pre(SUPPRESS, "hd"));
        assertEquals("recent_incoming_damage", pre(OBSERVE, "d"));
        assertEquals("", pre(DISENGAGE, "hd"));
        assertEquals("member_unavailable", pre(DISENGAGE, "u"));
    }
}
