// Stand-in for Minecraft's SoundEvent: only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16f); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range); }

    public ResourceLocation getLocation() { return location; }
    /**
     * Here a volume over 1 also overrides a fixed range (volume 2 gives 32); Minecraft always
     * keeps a fixed range.
     */
    public float getRange(float volume) { return volume > 1 ? 16 * volume : range; }
    @Override public String toString() { return location.toString(); }
}
