// Stand-in for Minecraft's ClientboundOpenScreenPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Tells the client to show a menu of a type: its id and title. */
public class ClientboundOpenScreenPacket implements Packet<Object> {
    private final int containerId;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this.containerId = containerId;
        // The type is dropped; Minecraft's packet keeps it.
        this.title = title;
    }

    public int getContainerId() { return containerId; }
    public Component getTitle() { return title; }

    @Override public String toString() { return "ClientboundOpenScreenPacket[containerId=" + containerId + ", title=" + title.getString() + "]"; }
}
