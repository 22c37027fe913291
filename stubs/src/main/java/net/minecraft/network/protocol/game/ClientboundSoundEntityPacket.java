// Stand-in for Minecraft's ClientboundSoundEntityPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class ClientboundSoundEntityPacket implements Packet<Object> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final int id;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.id = entity.getId();
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> getSound() { return sound; }
    public SoundSource getSource() { return source; }
    public int getId() { return id; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public long getSeed() { return seed; }
}
