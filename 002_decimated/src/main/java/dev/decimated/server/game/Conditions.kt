package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Util
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.level.GameType

/**
 * Survival "conditions": thirst, bleeding, broken legs.
 *
 * Thirst drains on each [tickThirst]; drinking restores it (soda also gives
 * Speed I for 20 seconds). Bleeding deals damage on each [tick] and may clot
 * off on its own unless treated with a bandage. A broken leg keeps slowness
 * applied and heals on its own after ten minutes.
 *
 * State is held in memory and saved through [Profiles].
 * God-mode players and players outside survival/adventure are ignored.
 */
object Conditions {

    private val log = Log("Conditions")
    const val MAX_THIRST = 100.0
    /**
     * With sprinting the drain is 3.0 per call, so full thirst (100) empties in 34 sprinting calls
     * or 67 walking ones.
     */
    private const val THIRST_DRAIN = 1.5        // per tickThirst call
    private const val SPRINT_EXTRA_DRAIN = 1.5  // extra drain while sprinting
    private const val THIRSTY_BELOW = 20.0      // warn once when crossing this
    private const val DEHYDRATION_DAMAGE = 2.0f // per tickThirst call at 0 thirst

    /** Thirst restored per item, by item path. */
    private val DRINKS = mapOf(
        "milk_bucket" to 20.0,
        "melon_slice" to 6.0,
        "sweet_berries" to 4.0,
        "glow_berries" to 4.0,
        "apple" to 3.0,
    )

    /**
     * Thirst restored by both the custom "water" item and a plain water bottle.
     */
    private const val WATER = 35.0

    const val LEG_BREAK_FALL_DAMAGE = 5f

    /** Damage incurred by a single bleed tick. */
    private const val BLEED_DAMAGE = 1.0f
    private const val CLOT_CHANCE = 0.08 // chance per tick that bleeding stops on its own
    const val BLEED_CHANCE = 0.15
    const val BLEED_MIN_DAMAGE = 2.0f

    /**
     * A fresh state is full thirst with no conditions. This is also what a player without saved
     * conditions gets.
     */
    private class State(
        var thirst: Double = MAX_THIRST,
        var bleeding: Boolean = false,
        var brokenLeg: Boolean = false,
        var legBrokenFor: Int = 0,
        var warnedThirsty: Boolean = false,
    )

    private val states = HashMap<String, State>()

    /**
     * Creates the entry on first access, so even read-only queries like [thirst] or [statusLine]
     * add a player to [states].
     */
    private fun stateOf(uuid: String): State = states.getOrPut(uuid) { State() }

    /**
     * God-mode players and players in creative or spectator get no drain, damage or healing
     * timers.
     */
    private fun affects(player: ServerPlayer): Boolean {
        if (GodMode.isGod(player)) return false
        val mode = player.gameMode.gameModeForPlayer
        return mode == GameType.SURVIVAL || mode == GameType.ADVENTURE
    }

    /** One-line colored status for the status board and commands. */
    fun statusLine(uuid: String): String {
        val s = stateOf(uuid)
        val tags = listOfNotNull(
            "&2Infected".takeIf { Infection.isInfected(uuid) },
            "&4Bleeding".takeIf { s.bleeding },
            "&6Broken leg".takeIf { s.brokenLeg },
        )
        return "&7Status: ${tags.joinToString("&8, ").ifEmpty { "&aHealthy" }}"
    }

    fun thirst(uuid: String): Double = stateOf(uuid).thirst

    fun setThirst(player: ServerPlayer, value: Double) {
        val s = stateOf(player.uuidString)
        s.thirst = value.coerceIn(0.0, MAX_THIRST)
        // Setting thirst below the threshold marks the warning as given, so no "getting thirsty"
        // notice follows. Setting it at or above re-arms the warning.
        s.warnedThirsty = s.thirst < THIRSTY_BELOW
        Profiles.saveConditions(player.uuidString, s.thirst)
    }

    /** Whether the stack is a plain water bottle. */
    private fun isWaterPotion(stack: ItemStack): Boolean =
        stack.item == Items.POTION && stack.get(DataComponents.POTION_CONTENTS)?.`is`(Potions.WATER) == true

    fun drink(player: ServerPlayer, stack: ItemStack) {
        val kind = GameItems.kindOf(stack)
        // Only the DRINKS lookup can be null. Any other item returns here before stats, quests or
        // effects are touched.
        val amount = when {
            kind == "soda" -> 25.0
            kind == "energy_drink" -> 15.0
            kind == "water" || isWaterPotion(stack) -> WATER
            else -> DRINKS[BuiltInRegistries.ITEM.getKey(stack.item).path]
        } ?: return
        Stats.add(player.uuidString, Stats.Key.DRINKS_DRUNK)
        // Custom items report their kind. A plain water bottle reports "water", and other items
        // report their upper-cased path, e.g. "MILK_BUCKET".
        Quests.progress(
            player, "drink",
            kind ?: if (kind == "water" || isWaterPotion(stack)) "water"
            else BuiltInRegistries.ITEM.getKey(stack.item).path.uppercase()
        )
        // Soda gives Speed I for 20 seconds.
        if (kind == "soda") player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 0))
        // Energy drinks also act as a stimulant on top of the thirst they quench.
        if (kind == "energy_drink") Medicine.takeStimulant(player, Medicine.Stimulant.ENERGY_DRINK)
        val s = stateOf(player.uuidString)
        // Capped at the maximum, e.g. 90 + soda 25 gives 100, not 115.
        s.thirst = minOf(MAX_THIRST, s.thirst + amount)
        // Re-arms the one-time thirsty warning once the player is back at or above 20.
        if (s.thirst >= THIRSTY_BELOW) s.warnedThirsty = false
        Profiles.saveConditions(player.uuidString, s.thirst)
    }

    /** Drains thirst for every affected player and applies dehydration. */
    fun tickThirst() {
        Server.players().forEach { player ->
            if (!affects(player)) return@forEach
            val s = stateOf(player.uuidString)
            // Floored at 0, e.g. 2.0 while sprinting becomes 0.0 rather than -1.0.
            s.thirst = maxOf(0.0, s.thirst - THIRST_DRAIN - if (player.isSprinting) SPRINT_EXTRA_DRAIN else 0.0)
            when {
                // At zero, every call deals 2.0 damage and repeats the notice until the player
                // drinks.
                s.thirst <= 0.0 -> {
                    player.hurt(player.damageSources().starve(), DEHYDRATION_DAMAGE)
                    notice(player, "&4You're dying of thirst! Find water.")
                }
                // Warns once per crossing below 20. The flag is only cleared by reaching 20 again.
                s.thirst < THIRSTY_BELOW && !s.warnedThirsty -> {
                    s.warnedThirsty = true
                    notice(player, "&eYou're getting thirsty.")
                }
            }
            Profiles.saveConditions(player.uuidString, s.thirst)
        }
    }

    fun isBleeding(uuid: String): Boolean = stateOf(uuid).bleeding

    fun startBleeding(player: ServerPlayer) {
        val s = stateOf(player.uuidString)
        // Already bleeding: no second stat count, log line or notice.
        if (s.bleeding) return
        s.bleeding = true
        Stats.add(player.uuidString, Stats.Key.TIMES_BLED)
        log.info("${player.playerName} started bleeding")
        notice(player, "&4You're bleeding! &7Use a bandage.")
        Profiles.saveConditions(player.uuidString, bleeding = true)
    }

    /** Stop bleeding (bandage). Returns true if there was anything to stop. */
    fun stopBleeding(player: ServerPlayer): Boolean {
        val s = stateOf(player.uuidString)
        // Returning false lets the caller tell that a bandage treated nothing.
        if (!s.bleeding) return false
        s.bleeding = false
        Profiles.saveConditions(player.uuidString, bleeding = false)
        return true
    }

    fun hasBrokenLeg(uuid: String): Boolean = stateOf(uuid).brokenLeg

    fun breakLeg(player: ServerPlayer) {
        val s = stateOf(player.uuidString)
        // A second break leaves the running heal timer untouched.
        if (s.brokenLeg) return
        s.brokenLeg = true
        s.legBrokenFor = 0
        Stats.add(player.uuidString, Stats.Key.LEGS_BROKEN)
        log.info("${player.playerName} broke their leg")
        notice(player, "&6You broke your leg! &7Use a splint, or rest it.")
        // Amplifier 1 is Slowness II. The 120 game ticks last 6 seconds at 20 ticks per second.
        player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, LEG_SLOWNESS_TICKS, 1))
        Profiles.saveConditions(player.uuidString, brokenLeg = true)
    }

    private const val LEG_HEALS_AFTER_SECONDS = 600 // a broken leg knits on its own in ten minutes
    private const val LEG_SLOWNESS_TICKS = 120      // refreshed by [tick] while the leg stays broken

    /** Treat a broken leg (splint). Returns true if there was one. */
    fun healLeg(player: ServerPlayer): Boolean {
        val s = stateOf(player.uuidString)
        if (!s.brokenLeg) return false
        s.brokenLeg = false
        // Removes every slowness the player has, whatever its source.
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN)
        Profiles.saveConditions(player.uuidString, brokenLeg = false)
        return true
    }

    /**
     * Periodic tick: bleed damage (clotting off with [CLOT_CHANCE]), and
     * broken legs knit back together after [LEG_HEALS_AFTER_SECONDS] and
     * re-apply their slowness while they stand. Thirst is handled by
     * [tickThirst].
     */
    fun tick(periodSeconds: Int) {
        Server.players().forEach { player ->
            val s = states[player.uuidString] ?: return@forEach
            // Unaffected players keep their conditions, but bleeding and the leg timer are paused.
            if (!affects(player)) return@forEach

            if (s.bleeding) {
                // At 8% per call, bleeding lasts about 12 calls on average, dealing 1.0 damage on
                // each call that does not clot.
                if (Util.chance(CLOT_CHANCE)) {
                    stopBleeding(player)
                    notice(player, "&aThe bleeding stopped on its own.")
                } else {
                    player.hurt(player.damageSources().generic(), BLEED_DAMAGE)
                    notice(player, "&4You're bleeding! &7Use a bandage.")
                }
            }

            if (s.brokenLeg) {
                // With a 5-second period the leg heals after 120 calls.
                s.legBrokenFor += periodSeconds
                if (s.legBrokenFor >= LEG_HEALS_AFTER_SECONDS) {
                    healLeg(player)
                    notice(player, "&aYour leg has healed.")
                } else {
                    player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, LEG_SLOWNESS_TICKS, 1))
                }
            }
        }
    }

    fun reset(player: ServerPlayer) {
        states[player.uuidString] = State()
        Profiles.saveConditions(player.uuidString, MAX_THIRST, false, false)
    }

    fun load(player: ServerPlayer) {
        // The leg timer is not saved and restarts at 0. The warning flag is rebuilt from thirst,
        // so a player loaded below 20 is not warned again. With no saved conditions, the current
        // entry is kept.
        Profiles.getConditions(player.uuidString) { c ->
            if (c != null) states[player.uuidString] = State(c.thirst, c.bleeding, c.brokenLeg, 0, c.thirst < THIRSTY_BELOW)
        }
    }

    /**
     * Drops only the in-memory entry. The next access recreates defaults unless [load] runs.
     */
    fun forget(uuid: String) {
        states.remove(uuid)
    }
}
