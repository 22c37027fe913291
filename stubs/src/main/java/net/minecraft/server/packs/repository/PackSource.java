// Stand-in for Minecraft's PackSource: only what this project calls.
package net.minecraft.server.packs.repository;

/** Where a pack comes from. */
public interface PackSource {
    PackSource BUILT_IN = new PackSource() {
        @Override public String toString() { return "built-in"; }
    };
}
