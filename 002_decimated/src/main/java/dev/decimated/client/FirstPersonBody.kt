/*
 * Draws the local player's own body in first person, placed a short way behind the camera,
 * whenever shown allows it. render runs after entities are drawn, sets drawing, and asks the
 * entity dispatcher to draw the player. While drawing is true, the RenderPlayerEvent.Pre listener
 * hides the head and hat, and also the arms when a gun is aimed. The Post listener and render's
 * finally block then undo those changes through the shared hidden list. The separate hand listener
 * cancels the vanilla first-person hand whenever the body is shown, unless a gun is held and
 * aimed.
 */
package dev.decimated.client

import dev.decimated.client.gfx.PointBlank
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.player.LocalPlayer
import net.minecraft.util.Mth
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.Pose
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.client.event.RenderHandEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.client.event.RenderPlayerEvent
import net.neoforged.neoforge.common.NeoForge

object FirstPersonBody {
    /**
     * Distance in blocks that the body is pushed back along the player's facing.
     */
    private const val BACK = 0.3

    /**
     * True only for the duration of render's dispatcher call, so the player listeners act on this
     * draw alone and leave other player renders untouched.
     */
    @JvmStatic
    var drawing = false
        private set

    fun register() {
        val bus = NeoForge.EVENT_BUS
        bus.addListener<RenderLevelStageEvent> { event ->
            if (event.stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
                render(event)
        }
        bus.addListener<RenderHandEvent> { event ->
            val player = Minecraft.getInstance().player ?: return@addListener
            if (!shown(player))
                return@addListener
            val stack = event.itemStack
            // This keeps the vanilla hand view only for an aimed gun, so the sights still work
            // while the rest of the time the body's own arms take its place.
            if (!PointBlank.isGun(stack) || !PointBlank.aiming(player))
                event.isCanceled = true
        }
        bus.addListener<RenderPlayerEvent.Pre> { event ->
            if (!drawing)
                return@addListener
            val player = event.entity
            val model = event.renderer.getModel()
            // Sorts the items by the arm's side rather than by main or offhand, so a left-handed
            // player gets the same gun check.
            val main = if (player.mainArm == HumanoidArm.RIGHT)
                player.mainHandItem
            else
                player.offhandItem
            val off = if (player.mainArm == HumanoidArm.RIGHT)
                player.offhandItem
            else
                player.mainHandItem
            // The camera sits inside the head, so the head and hat are left out.
            hide(model.head)
            hide(model.hat)
            // While aiming a gun, the arms are left out too.
            if (PointBlank.isGun(main) || PointBlank.isGun(off)) {
                if (PointBlank.aiming(player)) {
                    hide(model.rightArm)
                    hide(model.rightSleeve)
                    hide(model.leftArm)
                    hide(model.leftSleeve)
                }
            }
        }
        // Puts back the parts hidden for this draw.
        bus.addListener<RenderPlayerEvent.Post> {
            if (drawing)
                restore()
        }
    }

    /**
     * Parts hidden during the current draw; restore empties it, so a second restore call finds
     * nothing to do.
     */
    private val hidden = ArrayList<ModelPart>()

    /**
     * The scales are zeroed along with visible, so a layer that draws this part while ignoring the
     * flag still produces nothing.
     */
    private fun hide(part: ModelPart) {
        part.visible = false
        part.xScale = 0f
        part.yScale = 0f
        part.zScale = 0f
        hidden += part
    }

    /**
     * Every part is reset to visible at scale 1, whatever its state was before hide.
     */
    private fun restore() {
        for (part in hidden) {
            part.visible = true
            part.xScale = 1f
            part.yScale = 1f
            part.zScale = 1f
        }
        hidden.clear()
    }

    /**
     * The body is shown only when the setting is on, the camera is in first person on this player,
     * and the player is standing or crouching, not spectating, sleeping or invisible.
     */
    private fun shown(player: LocalPlayer): Boolean {
        if (!Settings.values.experimentalFirstPersonBody)
            return false
        val mc = Minecraft.getInstance()
        if (!mc.options.cameraType.isFirstPerson || mc.cameraEntity != player)
            return false
        if (player.isSpectator)
            return false
        if (player.isSleeping || player.isInvisible)
            return false
        return player.pose == Pose.STANDING || player.pose == Pose.CROUCHING
    }

    private fun render(event: RenderLevelStageEvent) {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return
        if (!shown(player) || event.camera.isDetached)
            return
        val dispatcher = mc.entityRenderDispatcher
        // Partial-tick interpolation between the old and new position and yaw keeps the body in
        // step with the camera between game ticks.
        val delta = event.partialTick.getGameTimeDeltaPartialTick(true)
        val yaw = Mth.lerp(delta, player.yRotO, player.yRot)

        // With Minecraft's yaw, facing is (-sin, cos), so this moves the body backwards; at yaw 0
        // the player faces +z, x stays put and z drops by 0.3.
        val yawRad = Math.toRadians(yaw.toDouble())
        val x = Mth.lerp(delta.toDouble(), player.xOld, player.x) + Math.sin(yawRad) * BACK
        val y = Mth.lerp(delta.toDouble(), player.yOld, player.y)
        val z = Mth.lerp(delta.toDouble(), player.zOld, player.z) - Math.cos(yawRad) * BACK

        val camera = event.camera.position
        val buffers = mc.renderBuffers().bufferSource()
        val light = dispatcher.getPackedLightCoords(player, delta)
        // Slot 3 is emptied for the draw so no helmet floats where the hidden head would be, and
        // the finally block puts it back.
        val armor = player.inventory.armor
        val helmet = armor[3]
        armor[3] = ItemStack.EMPTY
        drawing = true
        try {
            dispatcher.render(
                player, x - camera.x, y - camera.y, z - camera.z, yaw, delta,
                event.poseStack, buffers, light
            )
        } finally {
            // The restore here still clears the hidden parts if rendering threw before the Post
            // event fired.
            drawing = false
            restore()
            armor[3] = helmet
        }
        // Flushes the buffered geometry now, before later render stages run.
        buffers.endBatch()
    }
}
