package dev.decimated.items

import dev.decimated.server.game.GameItems
import dev.decimated.server.game.Weapons
import java.util.function.Supplier
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlotGroup
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.food.Foods
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SnowballItem
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.minecraft.world.item.component.ItemAttributeModifiers
import net.minecraft.world.level.block.Blocks
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.registries.DeferredRegister

/**
 * The Decimated items: every special of [GameItems] (by its id) and the prop items loot crates,
 * backpacks and vehicles are shown with. A special behaves like its vanilla base: drinks, food,
 * throwables, blocks it places, melee weapons with their [Weapons] stats.
 */
object DecimatedItems {
    private val ITEMS = DeferredRegister.create(Registries.ITEM, "decimated")

    /**
     * These are vanilla's own base modifier ids, so the tooltip shows the weapon's totals as
     * vanilla does.
     */
    private val BASE_DAMAGE = ResourceLocation.withDefaultNamespace("base_attack_damage")
    private val BASE_SPEED = ResourceLocation.withDefaultNamespace("base_attack_speed")
    private val KNOCKBACK = ResourceLocation.fromNamespaceAndPath("decimated", "weapon_knockback")

    /** The special items by id. */
    val SPECIAL: Map<String, Supplier<out Item>> = GameItems.ALL.values.associate { special ->
        special.id to ITEMS.register(special.id) { -> create(special) }
    }

    private val PROP_MODELS = listOf(
        "medical", "food", "military", "general", "backpack",
        "car_red", "car_blue", "car_white", "police_car", "humvee", "military_truck", "box_truck", "ambulance", "fire_truck",
    )

    /** Display-only items by model name, for item displays. */
    val PROPS: Map<String, Supplier<out Item>> = PROP_MODELS.associateWith { model ->
        ITEMS.register("prop_$model") { -> Item(Item.Properties()) }
    }

    private fun create(special: GameItems.Special): Item {
        val props = Item.Properties()
        // Weapon stats take precedence over the base.
        Weapons.stats(special.id)?.let { return weapon(special.base, it, props) }
        return when (special.base) {
            "potion" -> DrinkItem(props.stacksTo(1))
            "baked_potato" -> Item(props.food(Foods.BAKED_POTATO))
            "cookie" -> Item(props.food(Foods.COOKIE))
            "snowball" -> SnowballItem(props.stacksTo(16))
            else -> {
                // Bases that are blocks (traps, bars, fences) place that block.
                val block = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(special.base))
                if (block != Blocks.AIR) PlacingItem(block, props) else Item(props)
            }
        }
    }

    /** A melee weapon of its base's tier, hitting for [Weapons.Specs.damage] at [Weapons.Specs.speed]. */
    private fun weapon(base: String, specs: Weapons.Specs, props: Item.Properties): Item {
        val tier = when {
            // "stone_axe" gives STONE; every base not starting with "wooden" or "stone" gets IRON.
            base.startsWith("wooden") -> Tiers.WOOD
            base.startsWith("stone") -> Tiers.STONE
            else -> Tiers.IRON
        }
        val hand = EquipmentSlotGroup.MAINHAND
        val add = AttributeModifier.Operation.ADD_VALUE
        val attributes = ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, AttributeModifier(BASE_DAMAGE, specs.damage - 1.0, add), hand)
            .add(Attributes.ATTACK_SPEED, AttributeModifier(BASE_SPEED, specs.speed - 4.0, add), hand)
        // Knockback is added only when positive.
        if (specs.knockback > 0) attributes.add(Attributes.ATTACK_KNOCKBACK, AttributeModifier(KNOCKBACK, specs.knockback, add), hand)
        return SwordItem(tier, props.attributes(attributes.build()))
    }

    /** The special id of a Decimated item, or null. */
    fun kindOf(item: Item): String? {
        val key = BuiltInRegistries.ITEM.getKey(item)
        // Props and other items in this namespace aren't specials, so they give null.
        return if (key.namespace == "decimated" && key.path in SPECIAL) key.path else null
    }

    /** The model number of a special (or of a pre-mod stack's custom model data). */
    fun modelNumber(stack: ItemStack): Int? =
        kindOf(stack.item)?.let { GameItems.ALL[it]?.model } ?: stack.get(DataComponents.CUSTOM_MODEL_DATA)?.value()

    fun register(modBus: IEventBus) {
        ITEMS.register(modBus)
    }
}
