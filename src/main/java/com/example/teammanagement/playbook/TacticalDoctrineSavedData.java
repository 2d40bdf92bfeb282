package com.example.teammanagement.playbook;

import com.example.teammanagement.cortex.strongpoint.StrongpointOption;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists option priors per encounter type (a StrongpointEncounterType name). The policy adds a
 * prior to the option's Q value when it selects.
 */
public final class TacticalDoctrineSavedData extends SavedData {
    public static final String DATA_NAME = "teammanagement_tactical_doctrine";
    // NBT type id of CompoundTag
    private static final int TAG_COMPOUND = 10;
    private final Map<String, Map<StrongpointOption, Double>> priors = new HashMap<>();

    public static TacticalDoctrineSavedData get(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("Server is required");
        return server.m_129783_().m_8895_().m_164861_(TacticalDoctrineSavedData::load, TacticalDoctrineSavedData::new, DATA_NAME);
    }

    /** Returns a copy; empty when the type has no priors. */
    public synchronized Map<StrongpointOption, Double> priors(String encounterType) {
        Map<StrongpointOption, Double> row = priors.get(encounterType);
        return row == null ? Map.of() : new EnumMap<>(row);
    }

    /** Throws on a blank type, a null option or a non-finite value. */
    public synchronized void setPrior(String encounterType, StrongpointOption option, double value) {
        put(encounterType, option, value);
        m_77762_();
    }

    private void put(String encounterType, StrongpointOption option, double value) {
        if (encounterType == null || encounterType.isBlank() || option == null || !Double.isFinite(value)) {
            throw new IllegalArgumentException("Invalid doctrine prior");
        }
        priors.computeIfAbsent(encounterType, ignored -> new EnumMap<>(StrongpointOption.class)).put(option, value);
    }

    @Override public synchronized CompoundTag m_7176_(CompoundTag root) {
        ListTag list = new ListTag();
        priors.forEach((type, row) -> row.forEach((option, value) -> {
            CompoundTag tag = new CompoundTag(); tag.m_128359_("type", type);
            tag.m_128359_("option", option.name()); tag.m_128347_("value", value); list.add(tag);
        }));
        root.m_128365_("priors", list);
        return root;
    }

    public static TacticalDoctrineSavedData load(CompoundTag root) {
        TacticalDoctrineSavedData data = new TacticalDoctrineSavedData();
        if (root == null) return data;
        ListTag list = root.m_128437_("priors", TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // Malformed entries are skipped. Loading does not mark the data dirty.
            try { data.put(tag.m_128461_("type"), StrongpointOption.valueOf(tag.m_128461_("option")), tag.m_128459_("value")); } catch (RuntimeException ignored) {}
        }
        return data;
    }
}
