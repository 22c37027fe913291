// Stand-in for Minecraft's SimpleSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: which one, on which channel, how loud, where, and whether it loops. */
public class SimpleSoundInstance implements SoundInstance {
    public final ResourceLocation location;
    public final SoundSource source;
    public final float volume;
    public final float pitch;
    public final boolean looping;
    public final SoundInstance.Attenuation attenuation;
    public final double x;
    public final double y;
    public final double z;
    public final boolean relative;

    /**
     * The random and delay arguments are dropped in this stub, while Minecraft's class keeps both
     * the random source and the delay.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.MASTER, volume, pitch, RandomSource.create(),
            false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override public String toString() {
        return location + " volume " + volume + " pitch " + pitch + (looping ? " looping" : "");
    }
}
