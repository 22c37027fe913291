// Stand-in for Minecraft's LevelChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16 x 16 column of the level; its blocks are the level's. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    public boolean isEmpty() {
        return false;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** The height map at chunk-local ([x], [z]): the top block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Offsets x and z unmasked; Minecraft masks them with & 15.
        return level.getHeight(type, chunkPos.getMinBlockX() + x, chunkPos.getMinBlockZ() + z) - 1;
    }
}
