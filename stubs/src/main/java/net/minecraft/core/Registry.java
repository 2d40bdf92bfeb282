// Stand-in for Minecraft's Registry: ids of registered values.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new ConcurrentHashMap<>();

    /** Registers a value under an id; stands in for the game's own registration. */
    public <V extends T> V register(ResourceLocation id, V value) {
        keys.put(value, id);
        return value;
    }

    /** getKey: null for a value that was never registered */
    public ResourceLocation m_7981_(T value) {
        return value == null ? null : keys.get(value);
    }
}
