// Stand-in for Minecraft's ItemRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Renders items in the world; the last stack handed in is kept, nothing is drawn. */
public class ItemRenderer {
    public ItemStack lastRendered;

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
        lastRendered = stack;
    }
}
