// Stand-in for Minecraft's Resource: only what this project calls.
package net.minecraft.server.packs.resources;

/** A file found in a pack. */
public class Resource {
    private final String sourcePackId;

    public Resource(String sourcePackId) {
        this.sourcePackId = sourcePackId;
    }

    @Override public String toString() { return sourcePackId; }
}
