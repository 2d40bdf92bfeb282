/*
 * Per-server saved state that maps each positive team id to its active learning identity (a UUID
 * plus a generation), the last generation issued per team, and one StrongpointPolicyV1 per
 * identity UUID. identityFor creates identities lazily and seeds a new policy for each one.
 * teamDeleted drops only the active identity, so the next identityFor on that id issues the next
 * generation and a fresh policy. All public members are synchronized on the instance. m_7176_
 * writes schema version 1, and load drops everything when that version doesn't match.
 */
package com.example.teammanagement.cortex.strongpoint;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class StrongpointLearningSavedData extends SavedData {
    /**
     * Key under which get stores and finds this data.
     */
    public static final String DATA_NAME = "teammanagement_strongpoint_learning";
    // NBT type id of CompoundTag
    private static final int TAG_COMPOUND = 10;
    /**
     * Team id to current identity; an entry is removed when the team is deleted.
     */
    private final Map<Integer, TeamLearningIdentity> activeIdentities = new HashMap<>();
    /**
     * Kept after deletion so generations for a team id keep increasing.
     */
    private final Map<Integer, Integer> lastGeneration = new HashMap<>();
    /**
     * Policies are never removed here; insertion order sets the order in the saved list.
     */
    private final Map<UUID, StrongpointPolicyV1> policies = new LinkedHashMap<>();

    public static StrongpointLearningSavedData get(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("Server is required");
        // Passes load as the reader and the no-argument constructor as the factory under
        // DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(StrongpointLearningSavedData::load, StrongpointLearningSavedData::new, DATA_NAME);
    }

    public synchronized TeamLearningIdentity identityFor(int teamId) {
        if (teamId <= 0) throw new IllegalArgumentException("Positive team id required");
        TeamLearningIdentity existing = activeIdentities.get(teamId);
        if (existing != null) return existing;
        // Team 5 never seen gets generation 1; after teamDeleted(5), the next call gets generation
        // 2.
        int generation = lastGeneration.getOrDefault(teamId, 0) + 1;
        TeamLearningIdentity created = new TeamLearningIdentity(UUID.randomUUID(), generation);
        activeIdentities.put(teamId, created);
        lastGeneration.put(teamId, generation);
        policies.put(created.id(), new StrongpointPolicyV1(seed(created)));
        // Calls m_77762_ after the new identity and policy are stored, as teamDeleted and
        // policyChanged also do after their changes.
        m_77762_();
        return created;
    }

    public synchronized StrongpointPolicyV1 policyFor(int teamId) {
        TeamLearningIdentity identity = identityFor(teamId);
        // computeIfAbsent covers an identity loaded without a policy row; seed gives the same
        // value it would have at creation.
        return policies.computeIfAbsent(identity.id(), ignored -> new StrongpointPolicyV1(seed(identity)));
    }

    public synchronized void teamDeleted(int teamId) {
        // Keeps the old policy and lastGeneration, so the deleted team's learning stays in storage
        // under its old UUID.
        if (activeIdentities.remove(teamId) != null) m_77762_();
    }

    public synchronized TeamLearningIdentity activeIdentity(int teamId) { return activeIdentities.get(teamId); }
    /**
     * Callers that mutate a policy in place call this, since the map itself doesn't change.
     */
    public synchronized void policyChanged() { m_77762_(); }

    @Override public synchronized CompoundTag m_7176_(CompoundTag root) {
        root.m_128405_("schemaVersion", 1);
        ListTag identities = new ListTag();
        activeIdentities.forEach((teamId, identity) -> {
            CompoundTag tag = new CompoundTag(); tag.m_128405_("teamId", teamId);
            tag.m_128362_("uuid", identity.id()); tag.m_128405_("generation", identity.generation()); identities.add(tag);
        });
        root.m_128365_("identities", identities);
        ListTag generations = new ListTag(); lastGeneration.forEach((teamId, generation) -> {
            CompoundTag tag = new CompoundTag(); tag.m_128405_("teamId", teamId); tag.m_128405_("generation", generation); generations.add(tag);
        });
        root.m_128365_("generations", generations);
        // Each policy becomes one compound holding its seed, completed count and flattened Q rows.
        ListTag policyList = new ListTag(); policies.forEach((identity, policy) -> policyList.add(encodePolicy(identity, policy)));
        root.m_128365_("policies", policyList);
        return root;
    }

    public static StrongpointLearningSavedData load(CompoundTag root) {
        StrongpointLearningSavedData data = new StrongpointLearningSavedData();
        // A missing root or any schema version other than 1 yields empty data.
        if (root == null || root.m_128451_("schemaVersion") != 1) return data;
        ListTag identities = root.m_128437_("identities", TAG_COMPOUND);
        for (int i = 0; i < identities.size(); i++) {
            CompoundTag tag = identities.m_128728_(i);
            // Entries need a positive teamId, a positive generation, and a uuid that passes
            // m_128403_; any other entry is dropped.
            if (tag.m_128451_("teamId") > 0 && tag.m_128403_("uuid") && tag.m_128451_("generation") > 0) {
                TeamLearningIdentity identity = new TeamLearningIdentity(tag.m_128342_("uuid"), tag.m_128451_("generation"));
                data.activeIdentities.put(tag.m_128451_("teamId"), identity);
            }
        }
        ListTag generations = root.m_128437_("generations", TAG_COMPOUND);
        for (int i = 0; i < generations.size(); i++) {
            CompoundTag tag = generations.m_128728_(i);
            // Negative stored generations are clamped to 0.
            if (tag.m_128451_("teamId") > 0) data.lastGeneration.put(tag.m_128451_("teamId"), Math.max(0, tag.m_128451_("generation")));
        }
        ListTag policies = root.m_128437_("policies", TAG_COMPOUND);
        for (int i = 0; i < policies.size(); i++) decodePolicy(policies.m_128728_(i), data);
        return data;
    }

    private static CompoundTag encodePolicy(UUID identity, StrongpointPolicyV1 policy) {
        CompoundTag tag = new CompoundTag(); tag.m_128362_("identity", identity); tag.m_128356_("seed", policy.seed()); tag.m_128405_("completed", policy.completedEpisodes());
        ListTag rows = new ListTag();
        // One entry per (key, option) pair; visits are looked up separately and default to 0 when
        // absent.
        policy.snapshotQ().forEach((key, row) -> row.forEach((option, value) -> {
            CompoundTag entry = new CompoundTag(); entry.m_128359_("key", key); entry.m_128359_("option", option.name()); entry.m_128347_("q", value);
            entry.m_128405_("visits", policy.snapshotVisits().getOrDefault(key, Map.of()).getOrDefault(option, 0)); rows.add(entry);
        }));
        tag.m_128365_("rows", rows); return tag;
    }

    private static void decodePolicy(CompoundTag tag, StrongpointLearningSavedData data) {
        if (!tag.m_128403_("identity")) return;
        UUID identity = tag.m_128342_("identity");
        // The stored seed is used as saved rather than recomputed from the identity.
        StrongpointPolicyV1 policy = new StrongpointPolicyV1(tag.m_128454_("seed")); policy.restoreCompletedEpisodes(tag.m_128451_("completed"));
        ListTag rows = tag.m_128437_("rows", TAG_COMPOUND);
        // At most 1536 rows are restored per policy; any rows beyond that are ignored.
        for (int i = 0; i < rows.size() && i < 1536; i++) {
            CompoundTag row = rows.m_128728_(i);
            // Malformed rows are skipped.
            try { policy.restore(row.m_128461_("key"), StrongpointOption.valueOf(row.m_128461_("option")), row.m_128459_("q"), row.m_128451_("visits")); } catch (RuntimeException ignored) {}
        }
        // A later compound with the same identity replaces an earlier one.
        data.policies.put(identity, policy);
    }

    private static long seed(TeamLearningIdentity identity) {
        // XORs both UUID halves with the generation shifted into the high 32 bits, e.g. generation
        // 2 adds 2<<32, so the same identity always yields the same seed.
        return identity.id().getMostSignificantBits() ^ identity.id().getLeastSignificantBits() ^ ((long) identity.generation() << 32);
    }
}
