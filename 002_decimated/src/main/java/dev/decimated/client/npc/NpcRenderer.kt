/*
 * Draws villager entities with a wide-armed player model, choosing each texture from NpcSkins and
 * shrinking the body uniformly on every axis before drawing; the 0.5 passed up is the shadow
 * radius.
 */
package dev.decimated.client.npc

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.HumanoidMobRenderer
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.npc.Villager

/** A humanoid-player renderer for villager-based NPCs; only the texture differs. */
class NpcRenderer(context: EntityRendererProvider.Context) : HumanoidMobRenderer<Villager, PlayerModel<Villager>>(
    context,
    PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false),
    0.5f,
) {
    companion object {
        private val DEFAULT = ResourceLocation.fromNamespaceAndPath("decimated", "textures/entity/npc/survivor_1.png")
    }

    /**
     * Falls back to DEFAULT only when skinFor returns null, which happens for a missing or blank
     * custom name after colour codes are stripped.
     */
    override fun getTextureLocation(villager: Villager): ResourceLocation =
        NpcSkins.skinFor(villager) ?: DEFAULT

    /** Render at 0.9375x the player model. */
    override fun scale(villager: Villager, poseStack: PoseStack, partialTick: Float) {
        poseStack.scale(0.9375f, 0.9375f, 0.9375f)
    }
}
