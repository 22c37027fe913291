package dev.decimated.client.soldier

import com.mojang.blaze3d.vertex.PoseStack

import dev.decimated.client.gear.GearClient
import dev.decimated.client.gear.WornGear
import dev.decimated.soldier.SoldierEntity

import net.minecraft.client.model.PlayerModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.RenderLayer

/**
 * Draws a soldier's worn gear: the plate and backpack on its body, the headgear on its head.
 * Nothing is drawn while the soldier is invisible.
 */
internal class SoldierGearLayer(
    parent: RenderLayerParent<SoldierEntity, PlayerModel<SoldierEntity>>,
) : RenderLayer<SoldierEntity, PlayerModel<SoldierEntity>>(parent) {

    override fun render(
        pose: PoseStack, buffers: MultiBufferSource, light: Int, soldier: SoldierEntity,
        limbSwing: Float, limbSwingAmount: Float, partialTick: Float, ageInTicks: Float,
        netHeadYaw: Float, headPitch: Float,
    ) {
        if (soldier.isInvisible) return
        // A soldier with no worn gear entry draws nothing, and neither does an invisible one.
        val worn = GearClient.worn(soldier.id) ?: return
        // The gear is attached to the model's own body and head parts, so it follows their pose
        // for this frame.
        WornGear.draw(pose, buffers, light, soldier, parentModel.body, worn.plate, worn.backpack)
        WornGear.head(pose, buffers, light, soldier, parentModel.head, worn.head, partialTick)
    }
}
