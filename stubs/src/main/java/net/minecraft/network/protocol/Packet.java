// Stand-in for Minecraft's Packet: only what this project calls.
package net.minecraft.network.protocol;

/** A message to or from a client; the stand-in keeps sent packets as plain values. */
public interface Packet<T> {
}
