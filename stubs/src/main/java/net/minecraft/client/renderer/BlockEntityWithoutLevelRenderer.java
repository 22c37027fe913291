// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws an item by code rather than by its baked model; the game's own draws nothing here. */
public class BlockEntityWithoutLevelRenderer {
    /**
     * Draws nothing; Minecraft's draws chests, banners, shields and the like.
     */
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {}
}
