// Stand-in for Minecraft's MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

/** The local player's game mode. */
public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return playerMode; }

    public void setLocalMode(GameType mode) { playerMode = mode; }

    public boolean hasInfiniteItems() { return playerMode.isCreative(); }

    /** A click in the open menu; it goes to the server over the connection a start opened (none here). */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {}
}
