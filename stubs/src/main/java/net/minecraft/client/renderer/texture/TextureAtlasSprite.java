// Stand-in for Minecraft's TextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named picture on a texture atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) {
        this.atlas = atlas;
        this.name = name;
    }

    @Override public String toString() { return atlas + "/" + name; }
}
