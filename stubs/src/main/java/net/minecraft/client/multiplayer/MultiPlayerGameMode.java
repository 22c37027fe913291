// Stand-in for Minecraft's MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** The local player's game mode. */
public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return playerMode; }

    public void setLocalMode(GameType mode) { playerMode = mode; }
}
