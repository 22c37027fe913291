// Stand-in for Minecraft's ClientboundSystemChatPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message for the client: in chat, or on the action bar when [overlay]. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
