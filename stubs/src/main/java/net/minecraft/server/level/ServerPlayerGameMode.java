// Stand-in for Minecraft's ServerPlayerGameMode: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /**
     * Only three abilities change and nothing is sent; Minecraft also updates the other abilities,
     * makes spectators fly and tells every player.
     */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        player.getAbilities().instabuild = type == GameType.CREATIVE;
        player.getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        if (!player.getAbilities().mayfly) player.getAbilities().flying = false;
        return true;
    }

    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }
}
