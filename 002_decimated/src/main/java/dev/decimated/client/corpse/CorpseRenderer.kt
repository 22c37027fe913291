package dev.decimated.client.corpse

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.decimated.client.gfx.MenuPlayer
import dev.decimated.corpse.CorpseEntity
import net.minecraft.client.model.HumanoidArmorModel
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.LivingEntityRenderer
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.resources.ResourceLocation

/**
 * Renders a [CorpseEntity] like the player who died: their profile skin on a player model, with
 * armour and held items. On top of the player layers it adds [CorpseGearLayer], which draws the
 * plate and backpack.
 */
class CorpseRenderer(context: EntityRendererProvider.Context) :
    LivingEntityRenderer<CorpseEntity, PlayerModel<CorpseEntity>>(
        context,
        PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false),
        0f,
    ) {

    /** Chosen per corpse, so the arms of a slim-armed player are not drawn with wide ones. */
    private val wide = model
    /**
     * The true flag bakes the slim-armed variant. Both models are built once and shared by every
     * corpse.
     */
    private val slim = PlayerModel<CorpseEntity>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true)

    init {
        addLayer(
            HumanoidArmorLayer(
                this,
                HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.modelManager,
            ),
        )
        addLayer(ItemInHandLayer(this, context.itemInHandRenderer))
        addLayer(CorpseGearLayer(this))
    }

    /**
     * A corpse with no owner gets the default skin for its own UUID, so the same body keeps the
     * same look each frame.
     */
    private fun skin(corpse: CorpseEntity): PlayerSkin {
        val owner = corpse.owner ?: return DefaultPlayerSkin.get(corpse.uuid)
        return MenuPlayer.skin(owner)
    }

    override fun render(corpse: CorpseEntity, yaw: Float, partialTick: Float, pose: PoseStack, buffers: MultiBufferSource, light: Int) {
        // This must happen before super.render, because the body and every layer read model during
        // that call. The renderer is shared, so skipping it would reuse the previous corpse's
        // arms.
        model = if (skin(corpse).model() == PlayerSkin.Model.SLIM) slim else wide
        super.render(corpse, yaw, partialTick, pose, buffers, light)
    }

    override fun getTextureLocation(corpse: CorpseEntity): ResourceLocation = skin(corpse).texture()

    /** Lay the model flat, turned to the body's yaw. */
    override fun setupRotations(corpse: CorpseEntity, pose: PoseStack, bob: Float, yBodyRot: Float, partialTick: Float, scale: Float) {
        // Order matters: turn to the body yaw first, then shift, then tip over. This way the
        // offset is measured along the body and the model lies flat along its yaw. No bob or death
        // spin is applied.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yBodyRot))
        pose.translate(0.0, 0.13, 0.9)
        pose.mulPose(Axis.XP.rotationDegrees(-90f))
    }

    /**
     * The name shows only for a named corpse that is under the crosshair.
     */
    override fun shouldShowName(corpse: CorpseEntity): Boolean =
        super.shouldShowName(corpse) &&
            corpse.hasCustomName() &&
            corpse === entityRenderDispatcher.crosshairPickEntity
}
