// Stand-in for Minecraft's ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks the client has; every chunk of the stand-in level counts as loaded. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /**
     * Builds a new chunk each call; Minecraft returns its stored one.
     */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.hasChunk(x, z) ? new LevelChunk(level, new net.minecraft.world.level.ChunkPos(x, z)) : null;
    }
}
