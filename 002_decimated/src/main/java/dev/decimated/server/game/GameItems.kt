package dev.decimated.server.game

import dev.decimated.items.DecimatedItems
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomModelData
import kotlin.math.min

/**
 * The item templates. They are real registered items ([dev.decimated.items.DecimatedItems]);
 * older vanilla stacks carrying a custom model are still recognized — use [upgrade] to bring
 * such vanilla templates up to the real item.
 */
object GameItems {

    /** A special item: the vanilla [base], custom-model [model], and default [name]. */
    class Special(val id: String, val base: String, val name: String, val model: Int)

    /**
     * Ids and model values must each be unique. ALL and BY_MODEL are built with associateBy, which
     * keeps the last entry for a repeated key, so a duplicate would silently hide an earlier
     * special.
     */
    private val LIST = listOf(
        Special("bandage", "paper", "&aBandage", 74301),
        Special("splint", "stick", "&6Splint", 74302),
        Special("antibiotics", "sugar", "&dAntibiotics", 74303),
        Special("water", "potion", "&bWater Bottle", 74304),
        Special("painkillers", "glowstone_dust", "&fPainkillers", 74305),
        Special("soda", "potion", "&aSoda", 74306),
        Special("canned_beans", "baked_potato", "&6Canned Beans", 74307),
        Special("adrenaline", "blaze_rod", "&eAdrenaline Syringe", 74308),
        Special("medkit", "brick", "&cMedkit", 74309),
        Special("canned_peaches", "baked_potato", "&6Canned Peaches", 74310),
        Special("canned_tuna", "baked_potato", "&6Canned Tuna", 74311),
        Special("canned_soup", "baked_potato", "&6Canned Soup", 74312),
        Special("wooden_club", "wooden_sword", "&6Wooden Club", 74313),
        Special("barbed_wire", "cobweb", "&7Barbed Wire", 74314),
        Special("landmine", "heavy_weighted_pressure_plate", "&cLandmine", 74315),
        Special("energy_drink", "potion", "&eEnergy Drink", 74316),
        Special("energy_bar", "cookie", "&6Energy Bar", 74317),
        Special("machete", "iron_sword", "&fMachete", 74318),
        Special("police_baton", "stone_sword", "&9Police Baton", 74319),
        Special("fire_axe", "iron_axe", "&cFire Axe", 74320),
        Special("wrench", "stone_axe", "&7Wrench", 74321),
        Special("screwdriver", "wooden_sword", "&eScrewdriver", 74322),
        Special("crowbar", "iron_sword", "&cCrowbar", 74323),
        Special("baseball_bat", "wooden_sword", "&6Baseball Bat", 74324),
        Special("spiked_bat", "stone_sword", "&6Spiked Bat", 74325),
        Special("kitchen_knife", "iron_sword", "&fKitchen Knife", 74326),
        Special("sledgehammer", "iron_axe", "&8Sledgehammer", 74327),
        Special("lead_pipe", "stone_axe", "&7Lead Pipe", 74328),
        Special("hatchet", "stone_axe", "&6Hatchet", 74329),
        Special("flare", "snowball", "&cSignal Flare", 74335),
        Special("pipe_bomb", "snowball", "&8Pipe Bomb", 74336),
        Special("molotov", "snowball", "&6Molotov Cocktail", 74337),
        Special("canteen", "leather", "&2Canteen", 74338),
        Special("flashlight", "iron_nugget", "&fFlashlight", 74339),
        Special("radio", "iron_nugget", "&7Radio", 74340),
        Special("duct_tape", "slime_ball", "&7Duct Tape", 74341),
        Special("bear_trap", "light_weighted_pressure_plate", "&6Bear Trap", 74342),
        Special("motion_sensor", "target", "&cMotion Sensor", 74343),
        Special("rusty_bars", "gray_stained_glass_pane", "&6Rusty Bars", 74344),
        Special("reinforced_bars", "black_stained_glass_pane", "&8Reinforced Bars", 74345),
        Special("chain_link_fence", "light_gray_stained_glass_pane", "&7Chain-Link Fence", 74346),
        Special("barbed_fence", "brown_stained_glass_pane", "&7Barbed Wire Fence", 74347),
        Special("wooden_palisade", "warped_fence", "&6Wooden Palisade", 74348),
        Special("scrap_fence", "crimson_fence", "&7Scrap Metal Fence", 74349),
        Special("wooden_chair", "flint", "&6Wooden Chair", 74350),
        Special("wooden_table", "flint", "&6Wooden Table", 74351),
        Special("oil_barrel", "flint", "&9Oil Barrel", 74352),
        Special("sandbags", "flint", "&eSandbags", 74353),
        Special("workbench", "flint", "&6Workbench", 74354),
        Special("street_lamp", "flint", "&eStreet Lamp", 74355),
        Special("sleeping_bag", "flint", "&9Sleeping Bag", 74356),
        Special("shop_counter", "flint", "&6Shop Counter", 74366),
        Special("shop_counter_door", "flint", "&6Shop Counter Door", 74367),
        Special("shop_counter_classic", "flint", "&6Shop Counter (Classic)", 74368)
    )

    /** All specials by id. */
    val ALL: Map<String, Special> = LIST.associateBy { it.id }
    /**
     * Used only for stacks that predate the mod. The model value picks the special, and
     * legacyKindOf then checks that the stack's item is that special's vanilla base.
     */
    private val BY_MODEL: Map<Int, Special> = LIST.associateBy { it.model }

    // ---- queries ----
    /** True for any id this plugin defines. */
    fun isSpecial(id: String): Boolean = id in ALL

    /** The id's display name. */
    fun displayName(id: String): String = ALL[id]?.name ?: id

    /** A fresh stack of the id's real Decimated item (amount 1 by default); fails for unknown ids. */
    fun create(id: String, amount: Int = 1): ItemStack {
        // Throws NoSuchElementException for an id not in LIST, even if DecimatedItems has an entry
        // for it.
        ALL.getValue(id)
        return ItemStack(DecimatedItems.SPECIAL.getValue(id).get(), amount)
    }

    /** The id a stack is, or null: the real item's id, or — for stacks that predate the mod — the
     * vanilla base + custom model value. */
    fun kindOf(stack: ItemStack?): String? {
        // Null and empty stacks have no kind, so callers can pass any hand or slot straight in.
        if (stack == null || stack.isEmpty) return null
        // The real item decides first; the custom-model check runs only for stacks that aren't
        // Decimated items.
        return DecimatedItems.kindOf(stack.item) ?: legacyKindOf(stack)
    }

    /**
     * Both must match: paper with model 74301 is "bandage", but a stick with 74301 is null. Items
     * outside the minecraft namespace never match, so a real Decimated item returns null here.
     */
    fun legacyKindOf(stack: ItemStack): String? {
        val model = stack.get(DataComponents.CUSTOM_MODEL_DATA) ?: return null
        val def = BY_MODEL[model.value()] ?: return null
        val key = BuiltInRegistries.ITEM.getKey(stack.item)
        return if (key.namespace == "minecraft" && key.path == def.base) def.id else null
    }

    /**
     * If [stack] is a pre-mod vanilla template of a special, returns the real replacement carrying
     * the same count and damage; null otherwise.
     * A stack already holding the real item returns null (nothing to do).
     */
    fun upgrade(stack: ItemStack): ItemStack? {
        // Only a legacy template upgrades; a real item returns null here and is left as it is.
        val kind = legacyKindOf(stack) ?: return null
        val fresh = create(kind, stack.count)
        // A stack with no damage component counts as undamaged.
        val damage = stack.get(DataComponents.DAMAGE) ?: 0
        if (damage > 0 && fresh.isDamageableItem) {
            // Clamped to maxDamage - 1 so the new item never arrives broken. For example, damage
            // 300 on an item whose maxDamage is 250 becomes 249.
            fresh.set(DataComponents.DAMAGE, min(damage, fresh.maxDamage - 1))
        }
        return fresh
    }

    /** True if [stack] is the non-null item with the given [id]. */
    fun isItem(stack: ItemStack?, id: String): Boolean = kindOf(stack) == id

    // ---- constants ----
    /** The canned-food specials. */
    val CANNED_FOODS = listOf("canned_beans", "canned_peaches", "canned_tuna", "canned_soup")
}
