// Stand-in for Minecraft's ClientboundStopSoundPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public record ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) implements Packet<Object> {
    public ResourceLocation getName() { return name; }
    public SoundSource getSource() { return source; }
}
