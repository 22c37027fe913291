package dev.decimated.client.soldier

import com.mojang.blaze3d.vertex.PoseStack

import dev.decimated.soldier.SoldierContent
import dev.decimated.soldier.SoldierEntity

import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.HumanoidMobRenderer
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.EntityRenderersEvent

/**
 * The false selects the wide-armed player model, and 0.5 is the shadow radius.
 */
class SoldierRenderer(context: EntityRendererProvider.Context) :
    HumanoidMobRenderer<SoldierEntity, PlayerModel<SoldierEntity>>(
        context,
        PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false),
        0.5f,
    ) {

    init {
        // One Point Blank holder goes ahead of every layer, the inherited ones included; the other comes last.
        layers.add(0, PointBlankHolder(this, true))
        addLayer(
            HumanoidArmorLayer(
                this,
                HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                HumanoidModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.modelManager,
            ),
        )
        addLayer(SoldierGearLayer(this))
        // This must stay the last layer added, so the field is restored only after every layer
        // that could draw the gun has run.
        addLayer(PointBlankHolder(this, false))
    }

    // The skin is picked from the soldier's UUID, so each soldier always gets the same one.
    override fun getTextureLocation(soldier: SoldierEntity): ResourceLocation =
        SKINS[Math.floorMod(soldier.uuid.hashCode(), SKINS.size)]

    /** Draws soldiers at 15/16 of a player's size. */
    override fun scale(soldier: SoldierEntity, poseStack: PoseStack, partialTick: Float) {
        poseStack.scale(0.9375f, 0.9375f, 0.9375f)
    }

    /**
     * Holds the right arm up as with a crossbow while the soldier is aggressive and holds an item, out as with an
     * item when it only holds one; the left arm stays empty.
     */
    override fun render(
        soldier: SoldierEntity,
        yaw: Float,
        partialTick: Float,
        poseStack: PoseStack,
        buffers: MultiBufferSource,
        light: Int,
    ) {
        val holding = !soldier.mainHandItem.isEmpty
        // The model is shared by every soldier this renderer draws, so both arm poses are set on
        // each call. Otherwise one soldier's pose would leak into the next.
        model.rightArmPose =
            if (soldier.isAggressive && holding) HumanoidModel.ArmPose.CROSSBOW_HOLD
            else if (holding) HumanoidModel.ArmPose.ITEM
            else HumanoidModel.ArmPose.EMPTY
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY
        super.render(soldier, yaw, partialTick, poseStack, buffers, light)
    }

    /**
     * The skin index uses floorMod, so a negative UUID hash stays in range; for example, -7 with
     * three skins gives 2. Adding or removing a skin changes which skin most soldiers get.
     */
    companion object {
        // The skins a soldier can wear.
        private val SKINS = listOf("survivor_1", "survivor_2", "survivor_3")
            .map { ResourceLocation.fromNamespaceAndPath("decimated", "textures/entity/npc/$it.png") }

        /** Registers the renderer for [SoldierContent.SOLDIER] on the mod bus. */
        fun register(modBus: IEventBus) {
            // Runs once when renderers are registered; every soldier shares the renderer created
            // here.
            modBus.addListener(EntityRenderersEvent.RegisterRenderers::class.java) { event ->
                event.registerEntityRenderer(SoldierContent.SOLDIER.get(), ::SoldierRenderer)
            }
        }
    }
}
