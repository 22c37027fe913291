package dev.decimated.items

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ArmorMaterial
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * A military armour piece with its own camo texture.
 *
 * [camo] is the pattern name and [piece] the part it covers; together they pick the texture under textures/models/armor/.
 */
class MilitaryArmorItem(
    val camo: String,
    val piece: String,
    type: Type,
    properties: Properties,
) : ArmorItem(MilitaryGear.FOREST_CAMO, type, properties) {
    /**
     * Armour values always come from FOREST_CAMO; only the texture changes. Slot, layer and
     * innerModel are ignored, so camo "forest" with piece "helmet" uses forest_camo_helmet.png for
     * every layer.
     */
    override fun getArmorTexture(
        stack: ItemStack,
        entity: Entity,
        slot: EquipmentSlot,
        layer: ArmorMaterial.Layer,
        innerModel: Boolean,
    ): ResourceLocation = ResourceLocation.fromNamespaceAndPath("decimated", "textures/models/armor/${camo}_camo_$piece.png")
}
