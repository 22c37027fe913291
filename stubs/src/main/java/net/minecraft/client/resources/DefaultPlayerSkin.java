// Stand-in for Minecraft's DefaultPlayerSkin: only what this project calls.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The built-in skins, one picked per uuid. */
public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {}

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        boolean slim = index < NAMES.length;
        String name = NAMES[index % NAMES.length];
        String path = "textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(path), null, null, null,
            slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
