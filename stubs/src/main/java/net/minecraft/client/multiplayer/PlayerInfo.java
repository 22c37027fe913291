// Stand-in for Minecraft's PlayerInfo: only what this project calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;

/** A tab-list entry: the player's profile, latency, game mode and skin. */
public class PlayerInfo {
    private final GameProfile profile;
    public int latency;
    public GameType gameMode = GameType.SURVIVAL;
    public PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        this.skin = DefaultPlayerSkin.get(profile.getId());
    }

    public GameProfile getProfile() { return profile; }
    public int getLatency() { return latency; }
    public GameType getGameMode() { return gameMode; }
    public PlayerSkin getSkin() { return skin; }
}
