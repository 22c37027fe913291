// Stand-in for Minecraft's PathPackResources: only what this project calls.
package net.minecraft.server.packs;

import java.nio.file.Path;

/** A pack whose files are under a folder. */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    /**
     * Never read here, so no file is served.
     */
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {}
}
