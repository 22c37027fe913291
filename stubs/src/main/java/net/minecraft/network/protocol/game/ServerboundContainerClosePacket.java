// Stand-in for Minecraft's ServerboundContainerClosePacket: only what this project's starts read.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client closed the menu [containerId]. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {}
