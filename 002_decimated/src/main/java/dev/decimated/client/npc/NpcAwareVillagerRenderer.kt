package dev.decimated.client.npc

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.VillagerRenderer
import net.minecraft.world.entity.npc.Villager

/**
 * Renders a villager that has an NPC skin with its clothed player body, and any other
 * villager exactly like vanilla does.
 */
class NpcAwareVillagerRenderer(context: EntityRendererProvider.Context) : VillagerRenderer(context) {
    /**
     * Built once with this context and reused for every villager that has a skin.
     */
    private val person = NpcRenderer(context)

    override fun render(villager: Villager, yaw: Float, partialTick: Float, poseStack: PoseStack, buffers: MultiBufferSource, light: Int) {
        // Same lookup that picks the texture, so a villager is drawn as a person exactly when it
        // has a skin.
        if (NpcSkins.skinFor(villager) != null) {
            person.render(villager, yaw, partialTick, poseStack, buffers, light)
        } else {
            super.render(villager, yaw, partialTick, poseStack, buffers, light)
        }
    }
}
