// Stand-in for Minecraft's ItemInHandLayer: only what this project calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

/** The items in the entity's hands, drawn through the item-in-hand renderer. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The main hand is always the right arm, with no move to the hand, in this stub; Minecraft
        // follows the entity's main arm.
        itemInHandRenderer.renderItem(entity, entity.getMainHandItem(), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, pose, buffers, packedLight);
        itemInHandRenderer.renderItem(entity, entity.getOffhandItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, pose, buffers, packedLight);
    }
}
