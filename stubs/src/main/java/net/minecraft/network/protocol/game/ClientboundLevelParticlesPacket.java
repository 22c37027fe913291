// Stand-in for Minecraft's ClientboundLevelParticlesPacket: only what this project's starts read.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Particles for the client to show: their kind and how many. */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, int count) implements Packet<Object> {}
