/*
 * Round-trips strongpoint learning data through a save map shared by two servers. It checks that
 * team identities, deleted-team generations and policy tables survive a reload. It also checks
 * that loading reads at most 1536 rows, drops malformed rows and ignores another schema version.
 */
package com.example.teammanagement.cortex.strongpoint;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class StrongpointLearningSavedDataTest {
    @Test
    void saveAndLoadKeepIdentitiesGenerationsAndPolicies() {
        // Both servers share this map, so the second server reads what the first one saved.
        Map<String, CompoundTag> saves = new HashMap<>();
        MinecraftServer first = new MinecraftServer(saves);
        StrongpointLearningSavedData data = StrongpointLearningSavedData.get(first);
        TeamLearningIdentity one = data.identityFor(1);
        data.identityFor(2);
        // Retiring team 2 must survive the reload, so that its next identity is generation 2.
        data.teamDeleted(2);
        StrongpointPolicyV1 policy = data.policyFor(1);
        StrongpointPolicyState s = StrongpointPolicyV1Test.state(StrongpointPolicyState.RecentResult.NONE);
        // A single update storing 0.7 for SUPPRESS, expected back as that Q value, one visit and
        // one completed episode.
        policy.update(s, StrongpointOption.SUPPRESS, 20, 0.7, null, List.of(), true);
        // Persists the data into the shared map before the second server is built.
        first.m_129783_().m_8895_().m_78151_();

        StrongpointLearningSavedData loaded = StrongpointLearningSavedData.get(new MinecraftServer(saves));
        assertEquals(one, loaded.activeIdentity(1));
        assertNull(loaded.activeIdentity(2));
        assertEquals(2, loaded.identityFor(2).generation());
        StrongpointPolicyV1 restored = loaded.policyFor(1);
        // The policy's seed is restored along with its tables.
        assertEquals(policy.seed(), restored.seed());
        assertEquals(Map.of(s.stableKey(), Map.of(StrongpointOption.SUPPRESS, 0.7)), restored.snapshotQ());
        assertEquals(Map.of(s.stableKey(), Map.of(StrongpointOption.SUPPRESS, 1)), restored.snapshotVisits());
        assertEquals(1, restored.completedEpisodes());
    }

    @Test
    void loadDropsRowsPast1536MalformedRowsAndOtherSchemas() {
        UUID id = UUID.randomUUID();
        ListTag rows = new ListTag();
        // Three malformed rows come first: an empty key, an unknown option and negative visits.
        rows.add(row("", "OBSERVE", 0));
        rows.add(row("k", "BOGUS", 0));
        rows.add(row("k", "OBSERVE", -1));
        // The 1536 valid rows make the list 1539 long, longer than the load reads.
        for (int i = 0; i < 1536; i++) rows.add(row("k" + i, "SUPPRESS", 1));
        CompoundTag policy = new CompoundTag();
        // The policy finds its team through this UUID, which matches the identity's.
        policy.m_128362_("identity", id);
        policy.m_128365_("rows", rows);
        CompoundTag identity = new CompoundTag();
        identity.m_128405_("teamId", 1);
        identity.m_128362_("uuid", id);
        identity.m_128405_("generation", 1);
        CompoundTag root = new CompoundTag();
        root.m_128405_("schemaVersion", 1);
        root.m_128365_("identities", list(identity));
        root.m_128365_("policies", list(policy));

        // The three malformed rows count toward the 1536 read, so k0..k1532 remain.
        Map<String, ?> q = StrongpointLearningSavedData.load(root).policyFor(1).snapshotQ();
        assertEquals(1533, q.size());
        assertTrue(q.containsKey("k1532") && !q.containsKey("k1533"));
        // Only schema 1 is read, so under schema 2 no identity becomes active.
        root.m_128405_("schemaVersion", 2);
        assertNull(StrongpointLearningSavedData.load(root).activeIdentity(1));
    }

    /**
     * q is fixed at 0.5; only key, option and visits vary between rows.
     */
    private static CompoundTag row(String key, String option, int visits) {
        CompoundTag row = new CompoundTag();
        row.m_128359_("key", key);
        row.m_128359_("option", option);
        row.m_128347_("q", 0.5);
        row.m_128405_("visits", visits);
        return row;
    }

    private static ListTag list(CompoundTag tag) {
        ListTag list = new ListTag();
        list.add(tag);
        return list;
    }
}
