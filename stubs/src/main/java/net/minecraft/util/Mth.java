// Stand-in for Minecraft's Mth: only what this project calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** [value] in -180 (exclusive) to 180 degrees. */
    public static float wrapDegrees(float value) {
        float f = value % 360f;
        if (f >= 180f) f -= 360f;
        if (f < -180f) f += 360f;
        return f;
    }
}
