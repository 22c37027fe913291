/*
 * A render layer that draws a corpse's stored plate and backpack by passing them to WornGear along
 * with the current model's body part.
 */
package dev.decimated.client.corpse

import com.mojang.blaze3d.vertex.PoseStack
import dev.decimated.client.gear.WornGear
import dev.decimated.corpse.CorpseEntity
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.RenderLayer

/** Draws the worn plate and backpack on a [CorpseEntity]. */
internal class CorpseGearLayer(
    parent: RenderLayerParent<CorpseEntity, PlayerModel<CorpseEntity>>,
) : RenderLayer<CorpseEntity, PlayerModel<CorpseEntity>>(parent) {

    override fun render(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        corpse: CorpseEntity,
        limbSwing: Float,
        limbSwingAmount: Float,
        partialTick: Float,
        ageInTicks: Float,
        netHeadYaw: Float,
        headPitch: Float,
    ) {
        // parentModel is read on each call, so after the corpse renderer switches to its slim
        // model the gear follows that model's body; the animation and head-angle arguments go
        // unused.
        WornGear.draw(pose, buffers, light, corpse, parentModel.body, corpse.plate, corpse.backpack)
    }
}
