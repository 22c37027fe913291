// Stand-in for Minecraft's HolderLookup: only what this project calls.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** What item and entity saving reads registries through. */
    interface Provider {
    }
}
