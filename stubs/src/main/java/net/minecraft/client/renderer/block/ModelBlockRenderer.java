// Stand-in for Minecraft's ModelBlockRenderer: only what this project calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Puts a baked model's quads into a buffer; the stand-in models have none: each call is recorded in [drawn]. */
public class ModelBlockRenderer {
    public final List<String> drawn = new CopyOnWriteArrayList<>();

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay) {
        drawn.add("model " + model);
    }
}
