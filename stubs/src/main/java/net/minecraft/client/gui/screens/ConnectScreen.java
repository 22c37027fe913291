// Stand-in for Minecraft's ConnectScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while joining a server; no connection is made, the address is kept and printed. */
public class ConnectScreen extends Screen {
    public final ServerAddress address;
    public final ServerData server;
    private final Screen parent;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    /**
     * quickPlay and transferState are ignored in this stub.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay, TransferState transferState) {
        System.out.println("[connect] " + address);
        minecraft.currentServer = server;
        minecraft.setScreen(new ConnectScreen(parent, address, server));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
