/*
 * Draws an animated, posed player model in GUI space. draw resolves a skin through skinFor and
 * picks one of two shared models that are built on first use. It resets and then sets that model's
 * part rotations from the pose string and the wall clock, copies those rotations onto the overlay
 * layers, and renders with its own transform and lighting. Skin lookups by UUID start a single
 * background fetch and return a default skin until the skins map is filled.
 */
package dev.decimated.client.gfx

import com.mojang.blaze3d.platform.Lighting
import com.mojang.math.Axis
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.LightTexture
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.world.entity.LivingEntity
import kotlin.math.sin

/** Draws a posed player model with a skin into a GuiGraphics, at the given gui scale. */
object MenuPlayer {
    /**
     * Each model is baked once by model() and then reused by every draw call, so part rotations
     * left by one call carry into the next unless they are reset.
     */
    private var wide: PlayerModel<LivingEntity>? = null
    private var slim: PlayerModel<LivingEntity>? = null

    /**
     * The Boolean given to PlayerModel matches slimArms, so the slim cache only ever holds a
     * slim-armed model.
     */
    private fun model(slimArms: Boolean): PlayerModel<LivingEntity> {
        val set = Minecraft.getInstance().entityModels
        return if (slimArms) {
            slim ?: PlayerModel<LivingEntity>(set.bakeLayer(ModelLayers.PLAYER_SLIM), true).also { slim = it }
        } else {
            wide ?: PlayerModel<LivingEntity>(set.bakeLayer(ModelLayers.PLAYER), false).also { wide = it }
        }
    }

    /**
     * skins holds finished lookups. requested marks UUIDs whose fetch has started and is never
     * cleared, so a fetch that yields nothing is not retried and that UUID keeps its default skin.
     */
    private val skins = java.util.concurrent.ConcurrentHashMap<java.util.UUID, net.minecraft.client.resources.PlayerSkin>()
    private val requested = java.util.concurrent.ConcurrentHashMap<java.util.UUID, Boolean>()

    /**
     * A UUID's string form has no ':' and parses back, so this always takes the UUID branch of
     * skinFor.
     */
    fun skin(uuid: java.util.UUID): net.minecraft.client.resources.PlayerSkin =
        skinFor(uuid.toString())

    /** Resolve a skin spec: "" → local player, a string containing ':' → raw skin-texture location,
     *  "uuid" → that player's real skin (async profile + texture fetch, cached), anything else → local player. */
    private fun skinFor(who: String): net.minecraft.client.resources.PlayerSkin {
        val mc = Minecraft.getInstance()
        if (who.isEmpty()) return mc.skinManager.getInsecureSkin(mc.gameProfile)
        if (who.contains(':')) {
            // Raw texture reference — used directly.
            return net.minecraft.client.resources.PlayerSkin(
                net.minecraft.resources.ResourceLocation.parse(who), null, null, null,
                net.minecraft.client.resources.PlayerSkin.Model.WIDE, false,
            )
        }
        // Any other text that is not a valid UUID falls back to the local player's skin.
        val uuid = try {
            java.util.UUID.fromString(who)
        } catch (e: IllegalArgumentException) {
            return mc.skinManager.getInsecureSkin(mc.gameProfile)
        }
        skins[uuid]?.let { return it }
        // putIfAbsent returns null only for the first caller, so each UUID starts at most one
        // fetch, even when callers race.
        if (requested.putIfAbsent(uuid, true) == null) {
            java.util.concurrent.CompletableFuture
                .supplyAsync {
                    @Suppress("DEPRECATION")
                    mc.minecraftSessionService.fetchProfile(uuid, false)
                }
                .thenCompose { result: com.mojang.authlib.yggdrasil.ProfileResult? ->
                    val profile = result?.profile
                    // A missing profile completes with null, which the whenComplete step ignores,
                    // so nothing is cached.
                    if (profile != null) {
                        mc.skinManager.getOrLoad(profile)
                    } else java.util.concurrent.CompletableFuture.completedFuture(null)
                }
                .whenComplete { s, _ -> if (s != null) skins[uuid] = s }
        }
        // Until the fetch completes, fall back to the UUID's default skin.
        return net.minecraft.client.resources.DefaultPlayerSkin.get(uuid)
    }

    /**
     * Only rotations are zeroed; part positions are left as they are.
     */
    private fun reset(p: ModelPart) {
        p.xRot = 0f; p.yRot = 0f; p.zRot = 0f
    }

    /**
     * @param x,y        gui position of the "feet" anchor
     * @param size       gui-scale
     * @param bodyYaw    degrees
     * @param headYaw    degrees
     * @param headPitch  degrees
     * @param pose       sit | lean | walk | zombie | anything else for standing
     * @param who        skin spec, see skinFor
     * @param color      tint color passed to the model renderer
     */
    fun draw(
        graphics: GuiGraphics,
        x: Double,
        y: Double,
        size: Double,
        bodyYaw: Double,
        headYaw: Double,
        headPitch: Double,
        pose: String,
        who: String,
        color: Int,
    ) {
        val skin = skinFor(who)
        // Raw-texture skins are always WIDE, so they always get the wide model.
        val model = model(skin.model() == net.minecraft.client.resources.PlayerSkin.Model.SLIM)
        val sit = pose == "sit"

        // Reset everything we touch so poses don't accumulate between frames.
        listOf(model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg)
            .forEach { reset(it) }
        model.young = false
        model.riding = sit

        // Head follows the look direction.
        model.head.xRot = Math.toRadians(headPitch.toDouble()).toFloat()
        model.head.yRot = Math.toRadians(headYaw.toDouble()).toFloat()

        // Seconds from the wall clock, wrapped every 1000 s to keep float precision. For example,
        // 1 234 567 ms gives 234.567. The wrap makes the animation jump once per cycle.
        val frame = (System.currentTimeMillis() % 1_000_000L) / 1000f
        // Swings ±0.03 rad with a period of about 4.5 s (2π / 1.4).
        val breathe = sin(frame * 1.4f) * 0.03f

        when (pose) {
            "sit" -> {
                // The breathing offset is applied with opposite signs, so the arms move apart and
                // together.
                model.rightArm.xRot = -0.62831855f + breathe
                model.leftArm.xRot = -0.62831855f - breathe
                model.rightArm.zRot = 0.08f
                model.leftArm.zRot = -0.08f
                model.rightLeg.xRot = -1.4137167f; model.rightLeg.yRot = 0.31415927f; model.rightLeg.zRot = 0.07853982f
                model.leftLeg.xRot = -1.4137167f; model.leftLeg.yRot = -0.31415927f; model.leftLeg.zRot = -0.07853982f
            }
            "zombie", "walk" -> {
                val z = pose == "zombie"
                // Zombie swings less and more slowly: 0.45 rad at 3.2 rad/s, against 0.7 rad at 5
                // rad/s for walk.
                val a = if (z) 0.45f else 0.7f
                val f = if (z) 3.2f else 5f
                val swing = sin(frame * f) * a
                // The legs take opposite signs of the same swing.
                model.rightLeg.xRot = swing; model.leftLeg.xRot = -swing
                if (z) {
                    model.rightArm.xRot = -1.5f + sin(frame * f) * 0.06f
                    model.leftArm.xRot = -1.5f - sin(frame * f) * 0.06f
                    model.head.zRot = sin(frame * 0.9f) * 0.12f
                } else {
                    // Each arm swings opposite the leg on its own side.
                    model.rightArm.xRot = -swing; model.leftArm.xRot = swing
                }
            }
            "lean" -> {
                model.rightArm.xRot = -0.9f; model.rightArm.yRot = -0.55f
                model.leftArm.xRot = -0.9f + breathe; model.leftArm.yRot = 0.55f
                model.rightLeg.zRot = 0.06f; model.leftLeg.zRot = -0.12f; model.leftLeg.xRot = -0.08f
            }
            else -> {
                model.rightArm.zRot = 0.05f + breathe
                model.leftArm.zRot = -0.05f - breathe
            }
        }

        // This must run after posing; otherwise hat, jacket, sleeves and pants would show the
        // previous pose.
        model.hat.copyFrom(model.head); model.jacket.copyFrom(model.body)
        model.rightSleeve.copyFrom(model.rightArm); model.leftSleeve.copyFrom(model.leftArm)
        model.rightPants.copyFrom(model.rightLeg); model.leftPants.copyFrom(model.leftLeg)

        val pose3d = graphics.pose()
        pose3d.pushPose()
        // Moves the origin to the feet anchor, 120 units forward in depth.
        pose3d.translate(x, y, 120.0)
        pose3d.scale(size.toFloat(), size.toFloat(), -size.toFloat())
        pose3d.mulPose(Axis.ZP.rotationDegrees(180f))
        // bodyYaw 0 gives a 180° turn about Y. bodyYaw 30 gives 150°.
        pose3d.mulPose(Axis.YP.rotationDegrees((180 - bodyYaw).toFloat()))
        pose3d.scale(-1f, -1f, 1f)
        pose3d.scale(0.9375f, 0.9375f, 0.9375f)
        // Lifts the model so its feet sit at the anchor. Sitting uses a smaller lift because the
        // legs are raised.
        pose3d.translate(0.0, if (sit) -0.85 else -1.501, 0.0)
        // Inventory-style lighting is set for this draw only and is swapped for item lighting once
        // the model is flushed.
        Lighting.setupForEntityInInventory()
        val buffers = graphics.bufferSource()
        // Translucent so the alpha of the tint color takes effect.
        model.renderToBuffer(
            pose3d,
            buffers.getBuffer(RenderType.entityTranslucent(skin.texture())),
            LightTexture.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY,
            color,
        )
        // Flushes now so the buffered model is drawn while this lighting and pose stack still
        // apply.
        graphics.flush()
        Lighting.setupFor3DItems()
        pose3d.popPose()
    }
}
