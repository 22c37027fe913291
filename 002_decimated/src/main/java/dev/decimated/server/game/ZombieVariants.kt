package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Util

import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.armortrim.ArmorTrim
import net.minecraft.world.item.component.DyedItemColor

/**
 * Visual and behavioural variety for zombies, so the streets stop looking
 * identical. Each zombie rolls a type (weighted) and gets dressed in that type's
 * outfit (a weighted-random one for civilians), plus small per-type stat/perk
 * tweaks.
 */
object ZombieVariants {

    private val log = Log("ZombieTypes")

    /** Behaviour/stat classification. */
    private enum class Variant(
        val weight: Int,
        val health: Double,
        val scale: Double,
        val knockbackResistance: Double,
        val extraDamage: Double,
    ) {
        /** Clothed humanoid; sometimes missing pieces. The common case. */
        CIVILIAN(50, 20.0, 1.0, 0.0, 0.0),

        /** Camo army gear; occasionally carries a melee weapon. */
        SOLDIER(20, 30.0, 1.0, 0.2, 1.0),

        /** Scaled-down sprinter, barely dressed. */
        RUNNER(20, 14.0, 0.9, 0.0, 0.0),

        /** Heavy armour. More health, knockback resistance, more damage, bigger. */
        BRUTE(10, 45.0, 1.3, 0.6, 2.0),
    }

    /** One worn piece: leather tinted via [color], or a fixed [item] (e.g. chainmail). */
    private class Piece(
        val color: Int? = null,
        val item: String? = null,
        val trimPattern: String? = null,
        val trimMaterial: String? = null,
    )

    /**
     * The weight is read only when an outfit is drawn from CIVILIANS. The fixed class outfits are
     * assigned directly.
     */
    private class Outfit(
        val name: String,
        val weight: Int,
        val helmet: Piece? = null,
        val chest: Piece? = null,
        val legs: Piece? = null,
        val boots: Piece? = null,
    )

    // --- Palette (packed RGB) ---------------------------------------------

    private fun rgb(r: Int, g: Int, b: Int) = (r shl 16) or (g shl 8) or b

    /**
     * Channels pack as 0xRRGGBB; for example rgb(59, 90, 133) is 0x3B5A85. Values above 255 would
     * spill into the next channel.
     */
    private val JEANS = rgb(59, 90, 133)
    private val BROWN_SHOES = rgb(70, 48, 30)
    private val BLACK = rgb(38, 38, 42)
    private val HOODIES = listOf(
        rgb(128, 40, 40),   // faded red
        rgb(52, 52, 58),    // charcoal
        rgb(70, 100, 70),   // sage
        rgb(110, 90, 140),  // dusty purple
        rgb(150, 130, 90),  // tan
    )

    // --- Outfits ----------------------------------------------------------

    private val CIVILIANS = listOf(
        // Faded, random-coloured hoodie each (see HOODIES), jeans, brown shoes.
        Outfit(
            "hoodie and jeans", weight = 25,
            chest = Piece(color = 0), // placeholder, swapped to a random HOODIES colour
            legs = Piece(color = JEANS),
            boots = Piece(color = BROWN_SHOES),
        ),
        Outfit(
            "office worker", weight = 15,
            chest = Piece(color = rgb(216, 216, 208)),
            legs = Piece(color = BLACK),
            boots = Piece(color = rgb(25, 25, 28)),
        ),
        Outfit(
            "construction worker", weight = 10,
            helmet = Piece(item = "golden_helmet"),
            chest = Piece(color = rgb(232, 112, 30), trimPattern = "sentry", trimMaterial = "iron"),
            legs = Piece(color = JEANS),
            boots = Piece(color = BROWN_SHOES),
        ),
        Outfit(
            "medic", weight = 10,
            chest = Piece(color = rgb(235, 235, 230), trimPattern = "coast", trimMaterial = "redstone"),
            legs = Piece(color = rgb(235, 235, 230)),
            boots = Piece(color = rgb(220, 220, 215)),
        ),
        Outfit(
            "police officer", weight = 10,
            helmet = Piece(color = rgb(31, 42, 68)),
            chest = Piece(color = rgb(31, 42, 68), trimPattern = "ward", trimMaterial = "gold"),
            legs = Piece(color = rgb(31, 42, 68)),
            boots = Piece(color = BLACK),
        ),
        Outfit(
            "prisoner", weight = 8,
            chest = Piece(color = rgb(224, 122, 31)),
            legs = Piece(color = rgb(224, 122, 31)),
        ),
        Outfit(
            "farmer", weight = 10,
            helmet = Piece(color = rgb(201, 166, 107)),
            chest = Piece(color = rgb(150, 60, 50), trimPattern = "wild", trimMaterial = "copper"),
            legs = Piece(color = JEANS),
            boots = Piece(color = BROWN_SHOES),
        ),
        Outfit(
            "hiker", weight = 12,
            chest = Piece(color = rgb(62, 107, 58)),
            legs = Piece(color = rgb(154, 138, 98)),
            boots = Piece(color = rgb(92, 64, 40)),
        ),
    )

    private val SOLDIER = Outfit(
        "soldier", weight = 1,
        helmet = Piece(item = "iron_helmet"),
        chest = Piece(color = rgb(78, 86, 44), trimPattern = "dune", trimMaterial = "netherite"),
        legs = Piece(color = rgb(78, 86, 44), trimPattern = "dune", trimMaterial = "netherite"),
        boots = Piece(color = rgb(45, 40, 32)),
    )

    private val RIOT = Outfit(
        "riot gear", weight = 1,
        helmet = Piece(item = "iron_helmet"),
        chest = Piece(item = "iron_chestplate"),
        legs = Piece(item = "chainmail_leggings"),
        boots = Piece(color = BLACK),
    )

    private val RUNNER = Outfit("torn", weight = 1, legs = Piece(color = JEANS))

    /** Chance a soldier is also armed with a stone sword. */
    private const val SOLDIER_WEAPON_CHANCE = 0.30

    /** Chance a civilian goes without each of its worn pieces. */
    private const val MISSING_PIECE_CHANCE = 0.20

    // --- Selection --------------------------------------------------------

    private fun <T> weighted(options: List<T>, weight: (T) -> Int): T {
        // The roll falls in [0, total). With variant weights 50+20+20+10, a roll of 62 leaves 12
        // after CIVILIAN and -8 after SOLDIER, so SOLDIER is chosen.
        var roll = Math.random() * options.sumOf(weight)
        for (option in options) {
            roll -= weight(option)
            if (roll < 0) return option
        }
        // This is reached when every weight is zero. An empty list throws here.
        return options.first()
    }

    /**
     * Slots other than HEAD, CHEST and LEGS fall through to boots. A set item name overrides the
     * leather default, and any colour is still stamped onto it.
     */
    private fun piece(level: ServerLevel, slot: EquipmentSlot, piece: Piece): ItemStack {
        val leather = when (slot) {
            EquipmentSlot.HEAD -> "leather_helmet"
            EquipmentSlot.CHEST -> "leather_chestplate"
            EquipmentSlot.LEGS -> "leather_leggings"
            else -> "leather_boots"
        }
        val item = BuiltInRegistries.ITEM.get(
            ResourceLocation.withDefaultNamespace(piece.item ?: leather)
        )
        val stack = ItemStack(item)
        // The false flag keeps the dye colour out of the tooltip.
        piece.color?.let { stack.set(DataComponents.DYED_COLOR, DyedItemColor(it, false)) }
        // A trim needs both halves. A pattern or material missing from the level's registries is
        // skipped silently rather than failing the spawn.
        if (piece.trimPattern != null && piece.trimMaterial != null) {
            val regs = level.registryAccess()
            val material = regs.registryOrThrow(Registries.TRIM_MATERIAL).getHolder(
                ResourceKey.create(Registries.TRIM_MATERIAL, ResourceLocation.withDefaultNamespace(piece.trimMaterial))
            )
            val pattern = regs.registryOrThrow(Registries.TRIM_PATTERN).getHolder(
                ResourceKey.create(Registries.TRIM_PATTERN, ResourceLocation.withDefaultNamespace(piece.trimPattern))
            )
            if (material.isPresent && pattern.isPresent) {
                stack.set(DataComponents.TRIM, ArmorTrim(material.get(), pattern.get()))
            }
        }
        return stack
    }

    /** Randomise [zombie]'s look and stats. Babies stay a basic clothed child. */
    fun apply(zombie: Zombie) {
        // Babies are always CIVILIAN, so they keep default health and scale.
        val variant = if (zombie.isBaby) {
            Variant.CIVILIAN
        } else {
            weighted(Variant.entries) { it.weight }
        }

        val outfit = when (variant) {
            Variant.SOLDIER -> SOLDIER
            Variant.BRUTE -> RIOT
            Variant.RUNNER -> RUNNER
            Variant.CIVILIAN -> weighted(CIVILIANS) { it.weight }
        }
        // This assumes a server-side zombie; a client level fails the cast.
        val level = zombie.level() as ServerLevel

        // Dress (independent random drop per piece for the clothed class).
        for ((slot, p) in listOf(
            EquipmentSlot.HEAD to outfit.helmet,
            EquipmentSlot.CHEST to outfit.chest,
            EquipmentSlot.LEGS to outfit.legs,
            EquipmentSlot.FEET to outfit.boots,
        )) {
            if (p == null) continue
            // Each piece is dropped independently, so a civilian can end up with no clothes at
            // all. Slots left empty here keep whatever the zombie already had.
            if (variant == Variant.CIVILIAN && Math.random() < MISSING_PIECE_CHANCE) continue
            // Hoodie: resolve the placeholder colour to a random HOODIES pick here,
            // so every zombie rolls its own hoodie colour instead of one set outfit.
            val resolved =
                if (outfit.name == "hoodie and jeans" && slot == EquipmentSlot.CHEST)
                    // Matching is by outfit name, so renaming that outfit leaves its colour-0
                    // placeholder chest in use.
                    Piece(color = Util.pick(HOODIES))
                else p
            zombie.setItemSlot(slot, piece(level, slot, resolved))
        }

        // A minority of soldiers carry a melee weapon.
        if (variant == Variant.SOLDIER && Math.random() < SOLDIER_WEAPON_CHANCE) {
            // This overwrites any main-hand item the zombie already held.
            zombie.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.STONE_SWORD))
        }
        // Clothes and gear never drop.
        for (slot in EquipmentSlot.entries) zombie.setDropChance(slot, 0f)

        // Runners get a permanent, particle-free speed effect.
        if (variant == Variant.RUNNER) {
            // A duration of -1 makes the effect infinite. It is ambient and hides its particles.
            zombie.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, -1, 0, true, false))
        }

        // Perks + scale. Only values that differ from the defaults are applied.
        if (variant.scale != 1.0) zombie.getAttribute(Attributes.SCALE)?.baseValue = variant.scale
        // These are absolute base values, not increments, so earlier changes to the base are
        // overwritten.
        if (variant.knockbackResistance > 0.0) zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE)?.baseValue = variant.knockbackResistance
        // 3.0 is the zombie's base attack, so a SOLDIER hits for 4.0 and a BRUTE for 5.0.
        if (variant.extraDamage > 0.0) zombie.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue = 3.0 + variant.extraDamage
        // 20.0 is the default max health. Max health is set before current health because current
        // health is clamped to the maximum. RUNNER's 14.0 also lowers it.
        if (variant.health != 20.0) {
            zombie.getAttribute(Attributes.MAX_HEALTH)?.baseValue = variant.health
            // Raising the maximum does not refill current health, so it is set explicitly.
            zombie.health = variant.health.toFloat()
        }

        log.debug("A ${variant.name.lowercase()} zombie spawned (${outfit.name})")
    }
}
