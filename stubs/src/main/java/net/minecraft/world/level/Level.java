// Stand-in for Minecraft's Level: a flat world of stone below GROUND_HEIGHT and air above, loaded
// within LOADED_RADIUS blocks of the origin, with its entities and game time.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class Level {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("minecraft", "overworld"));
    public static final int GROUND_HEIGHT = 64;
    public static final int LOADED_RADIUS = 256;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final ResourceKey<Level> dimension;
    private long gameTime;

    public Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** getGameTime */
    public long m_46467_() { return gameTime; }
    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** isLoaded */
    public boolean m_46805_(BlockPos pos) {
        return Math.abs(pos.m_123341_()) <= LOADED_RADIUS && Math.abs(pos.m_123343_()) <= LOADED_RADIUS;
    }

    /** getHeight: the first air block above the ground */
    public int m_6924_(Heightmap.Types type, int x, int z) { return GROUND_HEIGHT; }
    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) { return FluidState.EMPTY; }
    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) { return pos.m_123342_() < GROUND_HEIGHT ? BlockState.STONE : BlockState.AIR; }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        return entities.putIfAbsent(entity.m_20148_(), entity) == null;
    }

    /** One game tick: advances the game time and every entity's tick count. */
    public void tick() {
        gameTime++;
        for (Entity entity : entities.values()) entity.f_19797_++;
    }
}
