// Stand-in for Minecraft's WeighedSoundEvents: only what this project calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound event the loaded resources define. */
public class WeighedSoundEvents {
    private final ResourceLocation location;

    public WeighedSoundEvents(ResourceLocation location) {
        this.location = location;
    }

    @Override public String toString() { return location.toString(); }
}
