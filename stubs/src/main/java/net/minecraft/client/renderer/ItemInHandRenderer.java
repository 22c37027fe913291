// Stand-in for Minecraft's ItemInHandRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws held items through the game's item renderer. */
public class ItemInHandRenderer {
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                           MultiBufferSource buffers, int packedLight) {
        // leftHand is dropped; Minecraft passes it on to mirror the item.
        if (!stack.isEmpty()) Minecraft.getInstance().itemRenderer.renderStatic(stack, context, packedLight, OverlayTexture.NO_OVERLAY, pose, buffers,
                entity.level(), entity.getId() + context.ordinal());
    }
}
