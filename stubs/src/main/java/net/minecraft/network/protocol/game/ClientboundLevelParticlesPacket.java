// Stand-in for Minecraft's ClientboundLevelParticlesPacket: only what this project's starts read.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Particles for the client to show at a point. */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                              float xDist, float yDist, float zDist, float maxSpeed, int count) implements Packet<Object> {
    public ParticleOptions getParticle() { return particle; }
}
