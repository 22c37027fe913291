// Stand-in for Minecraft's ChunkStatus: only what this project calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
