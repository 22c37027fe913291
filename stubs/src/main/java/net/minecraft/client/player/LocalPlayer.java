// Stand-in for Minecraft's LocalPlayer: only what this project calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.stats.StatsCounter;

/** The player this client plays: its connection, statistics and movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final StatsCounter stats;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, StatsCounter stats) {
        super(level, minecraft.getGameProfile());
        this.connection = connection;
        this.stats = stats;
    }

    /** Tells the server the open menu closed, then goes back to the inventory menu. */
    @Override
    public void closeContainer() {
        // Minecraft's version also closes the open screen; this stub leaves it.
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    public StatsCounter getStats() {
        return stats;
    }
}
