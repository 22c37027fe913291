// Stand-in for Minecraft's PackResources: only what this project calls.
package net.minecraft.server.packs;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    PackLocationInfo location();

    @Override
    void close();
}
