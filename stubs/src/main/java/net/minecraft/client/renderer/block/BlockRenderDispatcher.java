// Stand-in for Minecraft's BlockRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}
