// Stand-in for Minecraft's DeltaTracker: only what this project calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DefaultValue(1f);

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    float getRealtimeDeltaTicks();

    /** The same value for every question. */
    record DefaultValue(float value) implements DeltaTracker {
        @Override public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }
}
