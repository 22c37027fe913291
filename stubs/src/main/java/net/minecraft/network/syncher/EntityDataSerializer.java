// Stand-in for Minecraft's EntityDataSerializer: only what this project calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy of the value, so the stored one is not changed from outside. */
    T copy(T value);
}
