package dev.decimated.client.soldier

import com.mojang.blaze3d.vertex.PoseStack

import dev.decimated.Decimated
import dev.decimated.soldier.SoldierEntity

import java.lang.reflect.Field

import net.minecraft.client.Minecraft
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.entity.layers.RenderLayer

/**
 * Point Blank's renderer reads the entity it draws a gun for from a static field. The `before` holder sets that
 * field to the local player while the soldier holds something, and the other holder restores what it held. The
 * field is looked up by name, so without Point Blank both do nothing.
 */
internal class PointBlankHolder(
    parent: RenderLayerParent<SoldierEntity, PlayerModel<SoldierEntity>>,
    private val before: Boolean,
) : RenderLayer<SoldierEntity, PlayerModel<SoldierEntity>>(parent) {

    override fun render(pose: PoseStack, buffers: MultiBufferSource, light: Int, soldier: SoldierEntity, limbSwing: Float, limbSwingAmount: Float, partialTick: Float, ageInTicks: Float, netHeadYaw: Float, headPitch: Float) {
        val f = field ?: return
        if (before) {
            // With an empty hand the field is left alone and previous stays null.
            if (soldier.mainHandItem.isEmpty) return
            previous = f.get(null)
            f.set(null, Minecraft.getInstance().player)
        } else if (previous != null || f.get(null) === Minecraft.getInstance().player) {
            f.set(null, previous)
            previous = null
        }
    }

    /**
     * Shared by every holder of every renderer, so a before holder and its after holder must run
     * back to back for one soldier.
     */
    companion object {
        /** The holder field, or null when Point Blank's renderer can't be reached. */
        private val field: Field? by lazy {
            try {
                // Passing false means the lookup does not run Point Blank's static initialisers.
                Class.forName("com.vicmatskiv.pointblank.client.ClientEventHandler", false, PointBlankHolder::class.java.classLoader)
                    .getDeclaredField("currentEntityLiving").apply { isAccessible = true }
            } catch (e: Throwable) {
                Decimated.LOG.info("[Decimated] Soldiers' guns: Point Blank's renderer can't be reached ({})", e.toString())
                null
            }
        }
        /** What the field held before the `before` holder set it. */
        private var previous: Any? = null
    }
}
