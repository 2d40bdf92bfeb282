/*
 * Checks StrongpointActionMask.decision: the explicit-order mask and which options are offered at
 * all, the confidence thresholds of OBSERVE and SUPPRESS, when DISENGAGE applies, and the property
 * and config switches that disable every option.
 */
package com.example.teammanagement.cortex.strongpoint;

import static com.example.teammanagement.cortex.strongpoint.StrongpointActionMask.*;
import static com.example.teammanagement.cortex.strongpoint.StrongpointOption.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.teammanagement.config.TeamConfig;
import java.util.Set;
import org.junit.jupiter.api.Test;

class StrongpointActionMaskTest {
    // ok=true meets every requirement besides confidence and emergency; ok=false fails them all.
    static String why(StrongpointOption o, boolean order, double conf, boolean ok, boolean emergency) {
        // The fourth argument is !ok, so a true value there is the failing case.
        var d = decision(o,
                new StrongpointActionContext(order, conf, ok ? 2 : 0, !ok, ok, ok ? 1 : 0, ok, ok, ok, ok, emergency));
        // An allowed decision becomes the empty string, so assertions can compare reasons
        // directly.
        return d.allowed() ? "" : d.reason();
    }

    @Test
    void orderMasksAllFirstAndOnlyV1Offered() {
        for (StrongpointOption o : values()) {
            // With an order set and every other input failing, the three v1 options report the
            // order, while every other option reports that it is not enabled.
            boolean v1 = Set.of(OBSERVE, SUPPRESS, DISENGAGE).contains(o);
            String want = v1 ? "explicit_player_order" : "capability_not_enabled";
            assertEquals(want, why(o, true, 0, false, true), o.name());
        }
    }

    @Test
    void thresholdsAndDisengage() {
        // Thresholds are inclusive: 0.40 passes OBSERVE and 0.65 passes SUPPRESS, while one
        // hundredth less fails.
        assertEquals("confidence_too_low", why(OBSERVE, false, 0.39, false, false));
        assertEquals("", why(OBSERVE, false, 0.40, true, false));
        assertEquals("confidence_below_response_threshold", why(SUPPRESS, false, 0.64, false, false));
        assertEquals("", why(SUPPRESS, false, 0.65, true, false));
        // DISENGAGE ignores confidence: it is not required without an emergency, has no safe
        // fallback when the requirements fail, and is allowed at confidence 0 once they are met.
        assertEquals("fallback_not_required", why(DISENGAGE, false, 1, false, false));
        assertEquals("no_safe_fallback", why(DISENGAGE, false, 1, false, true));
        assertEquals("", why(DISENGAGE, false, 0, true, true));
    }

    @Test
    void propertyAndConfigSwitchOff() {
        String k = "teammanagement.strongpointOptions";
        try {
            // Either the property set to "FALSE" or the config flag disables options, even with an
            // order and full confidence.
            System.setProperty(k, "FALSE");
            assertEquals("strongpoint_options_disabled", why(OBSERVE, true, 1, true, false));
            System.clearProperty(k);
            TeamConfig.COMMON.strongpointResponseEnabled.set(false);
            assertEquals("strongpoint_options_disabled", why(OBSERVE, true, 1, true, false));
        } finally {
            System.clearProperty(k);
            TeamConfig.COMMON.strongpointResponseEnabled.set(true);
        }
    }
}
