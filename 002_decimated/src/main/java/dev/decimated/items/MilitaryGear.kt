/*
 * Registers one armour material and twenty armour items on two deferred registers. Nothing is
 * built until register attaches both registers to the mod bus and the registry events run the
 * suppliers. The items are made in camo-major order: five camos times four pieces. Each item's
 * durability is its slot type's vanilla base durability multiplied by 15.
 */
package dev.decimated.items

import java.util.function.Supplier
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ArmorMaterial
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.Ingredient
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.registries.DeferredRegister

/**
 * Military armour: helmet, jacket, trousers and boots in five camos. Every piece is of the one
 * forest-camo material; the camo only changes the texture ([MilitaryArmorItem]).
 */
object MilitaryGear {
    private val MATERIALS = DeferredRegister.create(Registries.ARMOR_MATERIAL, "decimated")
    private val ITEMS = DeferredRegister.create(Registries.ITEM, "decimated")

    /**
     * Arguments in order: defense by slot (the chestplate gets the most at 6), enchantability 9,
     * leather as the repair ingredient, one texture layer, and zero toughness and knockback
     * resistance.
     */
    val FOREST_CAMO: Holder<ArmorMaterial> = MATERIALS.register("forest_camo") { ->
        ArmorMaterial(
            mapOf(
                ArmorItem.Type.BOOTS to 2, ArmorItem.Type.LEGGINGS to 5, ArmorItem.Type.CHESTPLATE to 6,
                ArmorItem.Type.HELMET to 2, ArmorItem.Type.BODY to 5,
            ),
            9,
            SoundEvents.ARMOR_EQUIP_LEATHER,
            Supplier { Ingredient.of(Items.LEATHER) },
            listOf(ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("decimated", "forest_camo"))),
            0f,
            0f,
        )
    }

    private val CAMOS = listOf("forest", "desert", "snow", "urban", "digital")

    private val PIECES = listOf(
        "helmet" to ArmorItem.Type.HELMET,
        "jacket" to ArmorItem.Type.CHESTPLATE,
        "trousers" to ArmorItem.Type.LEGGINGS,
        "boots" to ArmorItem.Type.BOOTS,
    )

    /** Forest pieces are `military_<piece>`, the others `military_<piece>_<camo>`. */
    val ITEMS_BY_ID: Map<String, Supplier<out Item>> = buildMap<String, Supplier<out Item>> {
        for (camo in CAMOS) for ((piece, type) in PIECES) {
            // For example, desert with jacket gives military_jacket_desert, while forest with
            // boots gives military_boots. The map keeps this insertion order, so all forest pieces
            // come first.
            val id = if (camo == "forest") "military_$piece" else "military_${piece}_$camo"
            put(id, ITEMS.register(id) { -> MilitaryArmorItem(camo, piece, type, Item.Properties().durability(type.getDurability(15))) })
        }
    }

    /**
     * Both registers must be attached for any of their entries to be created.
     */
    fun register(modBus: IEventBus) {
        MATERIALS.register(modBus)
        ITEMS.register(modBus)
    }
}
