/*
 * Applies the effects of consumables. [use] picks a branch by item kind, consumes the item through
 * useUp and then heals, adds effects or hands off to takeStimulant. takeStimulant gives speed and
 * sometimes strength, then may schedule a later slowness crash. The generation map, keyed by
 * player UUID string, decides whether that scheduled crash still runs, and clearStimulants cancels
 * it by removing the entry. afterEating adds the extra hunger, saturation and thirst one tick
 * after the player eats.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.ItemStack

/**
 * Consumables — medkits, painkillers, adrenaline, stimulants, and the extra bonuses
 * from energy bars and canned food.
 */
object Medicine {

    // ── stimulants: shared speed + (optional) strength, then (optional) crash ──────
    enum class Stimulant(val speedSeconds: Int, val speedLevel: Int, val strengthSeconds: Int, val crash: Int, val message: String) {
        /**
         * Durations are in seconds and become ticks at ×20. A speed level of 0 means Speed I, and
         * a crash of 0 means no slowness is scheduled.
         */
        ENERGY_BAR(30, 0, 0, 0, "&6A quick burst of energy."),
        ENERGY_DRINK(60, 0, 0, 8, "&eYou feel wired."),
        ADRENALINE(15, 1, 15, 12, "&eYour heart is pounding. Run."),
    }

    fun takeStimulant(player: ServerPlayer, kind: Stimulant) {
        player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, kind.speedSeconds * 20, kind.speedLevel))
        if (kind.strengthSeconds > 0) player.addEffect(MobEffectInstance(MobEffects.DAMAGE_BOOST, kind.strengthSeconds * 20, 0))
        notice(player, kind.message)
        val u = player.uuidString
        // Every dose raises the generation, even one with no crash. Only the crash task holding
        // the newest number runs. For example, an energy drink at generation 1 followed by an
        // energy bar at generation 2 means the drink's task sees 2 ≠ 1 and skips.
        val gen = (generation[u] ?: 0) + 1
        generation[u] = gen
        if (kind.crash == 0) return
        // The crash lands when the speed ends. For an energy drink that is 60 × 20 = 1200 ticks
        // later, followed by 160 ticks of Slowness I.
        Tasks.later(kind.speedSeconds * 20) {
            if (generation[u] != gen) return@later
            generation.remove(u)
            // The player is looked up again by UUID, so the crash goes to whoever is online now.
            // Nothing happens if they are offline or dying.
            val now = Server.player(u) ?: return@later
            if (now.isDeadOrDying) return@later
            now.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, kind.crash * 20, 0))
            notice(now, "&7The rush wears off. Your legs feel heavy.")
        }
    }

    private val generation = HashMap<String, Int>()

    /**
     * Cancels a pending stimulant crash — forgetting the generation makes the scheduled
     * crash see a mismatch and do nothing.
     */
    fun clearStimulants(player: ServerPlayer) {
        generation.remove(player.uuidString)
    }

    // ── medical use ───────────────────────────────────────────────────────
    private const val PAINKILLER_REGEN_TICKS = 200

    // Consumes one item and records the use.
    private fun useUp(p: ServerPlayer, stack: ItemStack, kind: String) {
        stack.shrink(1)
        Stats.add(p.uuidString, Stats.Key.MEDICINE_USED)
        Quests.progress(p, "use", kind)
    }

    /** Uses a medical item; false if [stack] isn't one. */
    fun use(player: ServerPlayer, stack: ItemStack): Boolean {
        when (GameItems.kindOf(stack) ?: return false) {
            "medkit" -> {
                val bleeding = Conditions.stopBleeding(player)
                val fractured = Conditions.healLeg(player)
                // Both condition calls run before this check. So bleeding or a fracture alone is
                // enough for the medkit to be consumed.
                if (!bleeding && !fractured && player.health >= player.maxHealth) {
                    notice(player, "&7You're in good shape. Save it."); return true
                }
                // Only consume when it actually helps.
                useUp(player, stack, "medkit")
                player.health = player.maxHealth
                notice(player, "&aYou patched yourself up completely.")
            }
            "painkillers" -> {
                useUp(player, stack, "painkillers")
                // 200 ticks is 10 s of Regeneration II.
                player.addEffect(MobEffectInstance(MobEffects.REGENERATION, PAINKILLER_REGEN_TICKS, 1))
                notice(player, "&fThe pain fades a little.")
            }
            "adrenaline" -> {
                useUp(player, stack, "adrenaline")
                takeStimulant(player, Stimulant.ADRENALINE)
            }
            else -> return false
        }
        return true
    }

    // ── food on the post-eat tick ─────────────────────────────────────────
    // Extra (hunger, saturation, thirst); foods not listed here get nothing extra.
    private class Bonus(val hunger: Int, val saturation: Float, val thirst: Double)
    private val ENERGY_BAR = Bonus(3, 5f, 0.0)
    private val CANS = mapOf(
        "canned_beans" to Bonus(4, 6f, 0.0),
        "canned_tuna" to Bonus(5, 8f, 0.0),
        "canned_peaches" to Bonus(2, 3f, 10.0),
        "canned_soup" to Bonus(3, 4f, 8.0),
    )

    fun afterEating(player: ServerPlayer, stack: ItemStack) {
        val kind = GameItems.kindOf(stack)
        /**
         * Energy bars use their own bonus and other kinds are looked up in CANS. A null or
         * unlisted kind returns with no stats and no bonus.
         */
        val b = if (kind == "energy_bar") ENERGY_BAR else kind?.let { CANS[it] } ?: return
        if (kind != "energy_bar") Stats.add(player.uuidString, Stats.Key.CANS_EATEN)
        Tasks.later(1) {
            player.foodData.let {
                // Hunger is capped at 20, and saturation is capped at the new food level. For
                // example, food 18 plus tuna's 5 becomes 20, and saturation becomes min(20,
                // saturation + 8).
                it.foodLevel = minOf(20, it.foodLevel + b.hunger)
                it.setSaturation(minOf(it.foodLevel.toFloat(), it.saturationLevel + b.saturation))
            }
            if (b.thirst > 0) Conditions.setThirst(player, Conditions.thirst(player.uuidString) + b.thirst)
            if (kind == "energy_bar") takeStimulant(player, Stimulant.ENERGY_BAR)
        }
    }
}
