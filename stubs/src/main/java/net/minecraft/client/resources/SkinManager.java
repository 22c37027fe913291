// Stand-in for Minecraft's SkinManager: only what this project calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;

/** Nothing is downloaded: every profile wears its default skin. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile.getId());
    }

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(getInsecureSkin(profile));
    }
}
