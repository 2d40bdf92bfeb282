// Stand-in for Minecraft's MinecraftServer: one overworld, a tick that posts Forge's level tick
// events around each level's tick, and saved data kept in a map that stands for the world folder.
package net.minecraft.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final ServerLevel overworld;

    /** A server over a new, empty world. */
    public MinecraftServer() {
        this(new HashMap<>());
    }

    /** A server over the saved data of an existing world. */
    public MinecraftServer(Map<String, CompoundTag> savedData) {
        this.overworld = new ServerLevel(this, Level.f_46428_, new DimensionDataStorage(savedData));
    }

    /** overworld */
    public ServerLevel m_129783_() { return overworld; }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return List.of(overworld); }

    /** One server tick. */
    public void tick() {
        for (ServerLevel level : m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
    }

    /** Writes every level's dirty saved data, as the game does when it stops. */
    public void saveAll() {
        for (ServerLevel level : m_129785_()) level.m_8895_().m_78151_();
    }
}
