// Stand-in for Point Blank's gun item renderer: only what this project calls.
package com.vicmatskiv.pointblank.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws a gun for the player in {@link ClientEventHandler#currentEntityLiving}; for anyone else it draws nothing. */
public final class GunItemRenderer extends BlockEntityWithoutLevelRenderer {
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (!(ClientEventHandler.currentEntityLiving instanceof Player)) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        buffers.getBuffer(RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png")));
    }
}
