/*
 * Checks that Perf's cache keeps its own bounded, expiring local store while Quantified isn't
 * loaded, and goes through Quantified's named cache when it is. The reset hook clears Perf and
 * marks Quantified unloaded before and after the test.
 */
package com.example.teammanagement.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraftforge.fml.ModList;
import org.admany.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PerfTest {
    @BeforeEach
    @AfterEach
    void reset() {
        Perf.clear();
        ModList.get().setLoaded("quantified", false);
    }

    @Test
    void cacheUsesLocalStoreHonouringLimitsOrQuantifiedWhenLoaded() throws InterruptedException {
        Perf.cachePut("perf-test", "a", 0, 2, "A");
        Perf.cachePut("perf-test", "b", 0, 2, "B");
        Perf.cachePut("perf-test", "c", 0, 2, "C");
        // With the fourth argument at 2, the third put evicts the oldest key, a, so the loader
        // runs, while c is still held.
        assertEquals("reloaded", Perf.cacheGet("perf-test", "a", 0, 2, () -> "reloaded"));
        assertEquals("C", Perf.cacheGet("perf-test", "c", 0, 2, () -> "unused"));
        Perf.cachePut("perf-test", "t", 1, 0, "T");
        Thread.sleep(5);
        // An entry put with a third argument of 1 is gone after a 5 ms sleep, so the loader's
        // value comes back.
        assertEquals("expired", Perf.cacheGet("perf-test", "t", 1, 0, () -> "expired"));
        QuantifiedAPI.registerV2("teammanagement");
        // Local puts never reach Quantified's cache of the same name.
        assertEquals("absent", QuantifiedAPI.cache("teammanagement", "perf-test").get("c", () -> "absent"));

        Perf.clear();
        ModList.get().setLoaded("quantified", true);
        Perf.cachePut("perf-test-q", "k", 0, 0, "V");
        // Once Quantified is loaded, writes and reads go both ways between Perf and Quantified's
        // cache.
        assertEquals("V", QuantifiedAPI.cache("teammanagement", "perf-test-q").get("k", () -> "absent"));
        QuantifiedAPI.cache("teammanagement", "perf-test-q").put("j", "W");
        assertEquals("W", Perf.cacheGet("perf-test-q", "j", 0, 0, () -> "absent"));
    }
}
