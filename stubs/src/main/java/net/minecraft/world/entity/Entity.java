// Stand-in for Minecraft's Entity: an id, a position in a level, a tick count and Forge's
// persistent data.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    private final Level level;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    /** tickCount */
    public int f_19797_;

    public Entity(Level level) {
        this.level = level;
    }

    /** getUUID */
    public UUID m_20148_() { return uuid; }
    /** position */
    public Vec3 m_20182_() { return position; }
    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    /** level */
    public Level m_9236_() { return level; }
    /** isAlive */
    public boolean m_6084_() { return true; }
    /** Forge's per-entity data that survives saves. */
    public CompoundTag getPersistentData() { return persistentData; }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }
}
