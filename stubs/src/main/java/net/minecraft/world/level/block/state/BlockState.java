// Stand-in for Minecraft's BlockState: solid ground or air.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);
    private final boolean solid;

    private BlockState(boolean solid) {
        this.solid = solid;
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** isFaceSturdy */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) {
        // The face is ignored here, unlike Minecraft, which tests that face's shape.
        return solid;
    }
}
