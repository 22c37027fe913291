/*
 * Renders worn gear on each player model by looking up the player's gear in GearClient by entity
 * id and passing it to WornGear with the parent model's body and head parts. Plate and backpack
 * are attached to the body part, and goggles to the head part.
 */
package dev.decimated.client.gear

import com.mojang.blaze3d.vertex.PoseStack
import dev.decimated.client.FirstPersonBody
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.RenderLayer

/**
 * Draws the wearer's plate and backpack on the player model, plus the head
 * gear unless the first-person body is being drawn.
 */
class GearLayer(
    parent: RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>,
) : RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>(parent) {

    override fun render(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        player: AbstractClientPlayer,
        limbSwing: Float,
        limbSwingAmount: Float,
        partialTick: Float,
        ageInTicks: Float,
        netHeadYaw: Float,
        headPitch: Float,
    ) {
        if (player.isInvisible) return
        // Players with no worn-gear record get nothing drawn, including no head gear.
        val worn = GearClient.worn(player.id) ?: return

        // Passing the parent model's body part lets the plate and backpack follow the body's
        // current pose.
        WornGear.draw(pose, buffers, light, player, parentModel.body, worn.plate, worn.backpack)

        if (!FirstPersonBody.drawing) WornGear.head(
            pose,
            buffers,
            light,
            player,
            parentModel.head,
            worn.head,
            partialTick
        )
    }
}
