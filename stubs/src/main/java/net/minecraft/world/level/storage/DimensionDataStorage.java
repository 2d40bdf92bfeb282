// Stand-in for Minecraft's DimensionDataStorage: saved data kept in a map of tags that stands for
// the world's data folder, so a later server over the same map loads what this one saved.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saves;

    public DimensionDataStorage(Map<String, CompoundTag> saves) {
        this.saves = saves;
    }

    /** computeIfAbsent: the loaded data, else the saved tag through the loader, else a new one */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        CompoundTag saved = saves.get(name);
        T created = saved == null ? factory.get() : loader.apply(saved);
        cache.put(name, created);
        return created;
    }

    /** save: writes each dirty data under its name */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            saves.put(name, data.m_7176_(new CompoundTag()));
            data.m_77760_(false);
        });
    }
}
