// Stand-in for Minecraft's SoundManager: only what this project calls.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Nothing is heard: a played sound is printed and counts as playing until stopped. A sound event
 * is known when [registry] holds it (the vanilla sounds and those of sounds.json files).
 */
public class SoundManager {
    public final Map<ResourceLocation, WeighedSoundEvents> registry = new ConcurrentHashMap<>();
    public final List<SoundInstance> playing = new CopyOnWriteArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        System.out.println("[sound] " + sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return registry.get(id);
    }
}
