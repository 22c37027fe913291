// Stand-in for Minecraft's GameRenderer: only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Holds the loaded post effect; nothing is rendered. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private PostChain postEffect;

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public PostChain currentEffect() {
        return postEffect;
    }

    public void loadEffect(ResourceLocation id) {
        postEffect = new PostChain(id.toString());
        System.out.println("[render] post effect " + id);
    }

    public void shutdownEffect() {
        postEffect = null;
    }
}
