package dev.decimated.client.gear

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.decimated.gear.GearContent
import dev.decimated.gear.GogglesItem
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.resources.model.ModelResourceLocation
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import kotlin.math.max
import kotlin.math.min

/**
 * Draws worn gear on the player model: goggles on the head, plate and
 * backpack on the body.
 */
object WornGear {

    /** One model pixel in block units. */
    private const val PIXEL = 1f / 16f

    /** Item ids drawn as head gear. */
    val HEAD_GEAR: List<String> = listOf("night_vision_goggles", "thermal_goggles")

    /**
     * For example, ("thermal_goggles", "optic") gives the standalone model
     * gear/thermal_goggles_optic.
     */
    fun partModel(name: String, part: String): ModelResourceLocation =
        ModelResourceLocation.standalone(GearContent.id("gear/${name}_$part"))

    /**
     * Goggles over a head: the mount stays fixed, the optic flips up or down
     * about its hinge.
     */
    fun head(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        wearer: LivingEntity,
        head: ModelPart,
        goggles: ItemStack,
        partialTick: Float,
    ) {
        if (goggles.item !is GogglesItem) return
        val name = BuiltInRegistries.ITEM.getKey(goggles.item).path
        // Only the listed goggles have mount and optic models to draw.
        if (name !in HEAD_GEAR) return

        val models = Minecraft.getInstance().modelManager

        // Drop and rise at a fixed rate in every frame, so a flip-up lowers and
        // returns in 0.2 seconds whether or not the server is ticking.
        val target = if (GogglesItem.isDown(goggles)) 0f else 1f
        // A quarter of a flip per tick, so a full flip takes 4 ticks, 0.2 s at 20 ticks per
        // second. The clamp keeps a long frame from stepping more than one whole flip.
        val step = (Minecraft.getInstance().timer.realtimeDeltaTicks * (1f / 4f)).coerceIn(0f, 1f)
        // A wearer seen for the first time starts at the target, with no animation.
        val current = flip[wearer.id] ?: target
        val progress = when {
            current < target -> min(target, current + step)
            current > target -> max(target, current - step)
            else -> current
        }
        flip[wearer.id] = progress
        // Clearing the whole map bounds its size; any flip in progress then snaps to its target.
        if (flip.size > 256) flip.clear()

        pose.pushPose()
        head.translateAndRotate(pose)

        pose.translate(0f, -0.25f, 0f)
        pose.mulPose(Axis.ZP.rotationDegrees(180f))
        // Scale up to sit over a helmet.
        if (!wearer.getItemBySlot(EquipmentSlot.HEAD).isEmpty) pose.scale(1.12f, 1.12f, 1.12f)
        // Block models span 0..1, so this centres the model on the head before drawing.
        pose.translate(-0.5f, -0.5f, -0.5f)

        val vertices = buffers.getBuffer(Sheets.cutoutBlockSheet())
        val tessellator = Minecraft.getInstance().blockRenderer.modelRenderer
        val last = pose.last()

        tessellator.renderModel(
            last, vertices, null,
            models.getModel(partModel(name, "mount")),
            1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY,
        )

        // The optic swings about its hinge, eased with a smoothstep.
        pose.translate(HINGE[0] * PIXEL, HINGE[1] * PIXEL, HINGE[2] * PIXEL)
        // Smoothstep p²(3−2p): progress 0.25 gives about 13°, 0.5 gives 42.5°, and 1 (up) gives
        // the full 85°.
        pose.mulPose(Axis.XP.rotationDegrees(FLIP_DEGREES * progress * progress * (3 - 2 * progress)))
        pose.translate(-HINGE[0] * PIXEL, -HINGE[1] * PIXEL, -HINGE[2] * PIXEL)

        tessellator.renderModel(
            pose.last(), vertices, null,
            models.getModel(partModel(name, "optic")),
            1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY,
        )
        pose.popPose()
    }

    /**
     * In model pixels, 16 to a block.
     */
    private val HINGE = floatArrayOf(8f, 10.45f, 2.65f)
    private const val FLIP_DEGREES = 85f

    /** Last frame's flip position per wearer, for the fixed-rate drop animation. */
    private val flip = HashMap<Int, Float>()

    /**
     * Draws the plate on the chest and the backpack behind it, pushed out
     * further over chest armour and a plate.
     */
    fun draw(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        wearer: LivingEntity,
        body: ModelPart,
        plate: ItemStack,
        backpack: ItemStack,
    ) {
        // One pixel of extra room when chest armour is worn.
        val armoured = if (wearer.getItemBySlot(EquipmentSlot.CHEST).isEmpty) 0f else PIXEL

        // Over chest armour, grow is 1/32, which item() scales to 1.125.
        if (!plate.isEmpty) item(pose, buffers, light, wearer, body, plate, back = 0f, grow = armoured * 0.5f)
        // With chest armour and a plate, back is 2/16 + 1/16 + 1/16 = 0.25 block.
        if (!backpack.isEmpty) item(
            pose, buffers, light, wearer, body, backpack,
            // Two pixels behind the body, plus armour and one more pixel over a plate.
            back = 2f * PIXEL + armoured + if (plate.isEmpty) 0f else PIXEL,
            grow = 0f,
        )
    }

    private fun item(
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
        wearer: LivingEntity,
        body: ModelPart,
        stack: ItemStack,
        back: Float,
        grow: Float,
    ) {
        pose.pushPose()
        body.translateAndRotate(pose)
        pose.translate(0f, 6f * PIXEL, back)
        pose.mulPose(Axis.ZP.rotationDegrees(180f))
        // grow is in blocks; times 4 turns 1/32 into a 12.5% enlargement.
        pose.scale(1f + grow * 4f, 1f + grow * 4f, 1f + grow * 4f)
        Minecraft.getInstance().itemRenderer.renderStatic(
            stack, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY,
            pose, buffers, wearer.level(), wearer.id,
        )
        pose.popPose()
    }
}
