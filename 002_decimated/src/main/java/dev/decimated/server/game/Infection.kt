/*
 * Keeps an in-memory map from each infected player's UUID string to their seconds online while
 * infected, and turns that count into staged effects. infect starts the count at zero. Each tick
 * call adds the period for online infected players, reapplies the current stage's effects,
 * announces stage changes and saves the count to Profiles. cure clears the count, the effects and
 * the stored value. load restores a saved count through a Profiles callback, and forget drops only
 * the in-memory entry.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import net.minecraft.core.Holder
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import kotlin.math.min

/**
 * An infection that worsens in stages the longer an infected player stays
 * online, each stage adding nastier effects.
 */
object Infection {

    private val log = Log("Infection")

    const val CHANCE = 0.10

    /**
     * Effects last 800 ticks and are renewed on every tick call, so they wear off unless tick runs
     * again within that time.
     */
    private const val EFFECT_TICKS = 800

    private class Stage(
        /** The infection reaches this stage after this many seconds of being online with it. */
        val afterSeconds: Int,
        val effects: List<Holder<MobEffect>>,
        val message: String,
    )

    /**
     * Stages must stay in ascending afterSeconds order with the first at 0, so that stageAt always
     * finds a match for any non-negative count.
     */
    private val STAGES = listOf(
        Stage(0, listOf(MobEffects.HUNGER), "&cYou feel sick..."),
        Stage(300, listOf(MobEffects.HUNGER, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN), "&cThe infection is spreading!"),
        Stage(900, listOf(MobEffects.HUNGER, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.POISON), "&4The infection is killing you!"),
    )

    private val ALL_EFFECTS: List<Holder<MobEffect>> =
        listOf(MobEffects.HUNGER, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.POISON)

    /**
     * Picks the latest stage already reached; for example, 400 seconds gives the 300 stage.
     */
    private fun stageAt(seconds: Int) = STAGES.last { seconds >= it.afterSeconds }

    /**
     * A key is present only while the player is infected, and its value is seconds online since
     * infection.
     */
    private val infections = HashMap<String, Int>()

    fun isInfected(uuid: String) = infections.containsKey(uuid)

    data class Info(val infected: Boolean, val stage: Int, val progress: Double, val seconds: Int)

    fun info(uuid: String): Info {
        val seconds = infections[uuid] ?: return Info(false, 0, 0.0, 0)
        val total = STAGES.last().afterSeconds
        // The stage is counted from 1: 0s gives 1, 300s gives 2 and 900s gives 3. Progress is
        // seconds over 900, capped at 1, so 450s gives 0.5.
        return Info(true, STAGES.count { seconds >= it.afterSeconds }, min(1.0, seconds.toDouble() / total), seconds)
    }

    fun infect(player: ServerPlayer) {
        infections[player.uuidString] = 0
        Stats.add(player.uuidString, Stats.Key.TIMES_INFECTED)
        log.info("${player.playerName} was infected")
        player.notice("&4You've been infected! &7Take antibiotics or eat a golden apple")
        Profiles.setInfectedSeconds(player.uuidString, 0)
    }

    fun cure(player: ServerPlayer, treated: Boolean = true) {
        // Uninfected players get no stat, message or profile write.
        if (infections.remove(player.uuidString) == null) return
        if (treated) Stats.add(player.uuidString, Stats.Key.INFECTIONS_CURED)
        log.info("${player.playerName} was cured")
        ALL_EFFECTS.forEach { player.removeEffect(it) }
        player.notice("&aThe infection is gone.")
        Profiles.setInfectedSeconds(player.uuidString, null)
    }

    /** Advance every online player's infection and reapply the effects of its current stage. */
    fun tick(periodSeconds: Int) {
        Server.players().forEach { player ->
            val before = infections[player.uuidString] ?: return@forEach
            val after = before + periodSeconds
            infections[player.uuidString] = after
            val stage = stageAt(after)
            stage.effects.forEach { player.addEffect(MobEffectInstance(it, EFFECT_TICKS, 0)) }
            // Stages are compared by identity, which works because stageAt returns the shared
            // STAGES instances. With a 20s period, going from 290 to 310 triggers the message
            // once.
            if (stage !== stageAt(before)) {
                log.info("${player.playerName}'s infection worsened after ${after}s online")
                player.notice(stage.message)
            }
            Profiles.setInfectedSeconds(player.uuidString, after)
        }
    }

    /** Pick up an infection that is still in progress from the stored profile. */
    fun load(player: ServerPlayer) {
        Profiles.getInfectedSeconds(player.uuidString) { seconds ->
            if (seconds != null) {
                infections[player.uuidString] = seconds
                log.info("${player.playerName} is still infected (${seconds}s)")
            }
        }
    }

    /**
     * The stored profile value is kept, so a later load resumes the infection.
     */
    fun forget(uuid: String) {
        infections.remove(uuid)
    }
}
