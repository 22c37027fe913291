/*
 * Runs the survival rules: it turns off natural regeneration, then listens for damage, finished
 * item use, right-clicks, sleep attempts and respawns, and passes each one on to Conditions,
 * Infection, Medicine, Stats and Quests. start also schedules the repeating ticks for infection,
 * thirst, conditions and playtime, so it must be called once for any of this to run. Right-clicks
 * go through rightClick, which handles splints, bandages and antibiotics itself and hands every
 * other item to Medicine.use.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Cooldowns
import dev.decimated.server.core.Events
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util

import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerPlayer
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.GameRules
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

/**
 * Wires the survival loop together: thirst, bleeding, broken legs and
 * infection, fed from damage, consumption and interaction events.
 */
object Survival {

    /**
     * Health points restored by any finished item that carries a food component.
     */
    private const val FOOD_HEAL = 3f
    private const val BANDAGE_HEAL = 8f
    /**
     * 3000 ms between two bandages for the same player.
     */
    private const val BANDAGE_COOLDOWN_MS = 3 * 1000L

    /**
     * Keyed by player UUID string; only a bandage that is actually applied starts a cooldown.
     */
    private val bandageCooldowns = Cooldowns()

    fun start() {
        // Natural regeneration is off; healing comes from food, bandages and medicine
        Server.mc.gameRules.getRule(GameRules.RULE_NATURAL_REGENERATION)
            .set(false, Server.mc)

        // Runs at LOWEST priority on the Post event, so newDamage is the damage that was actually
        // dealt.
        Events.on<LivingDamageEvent.Post>(priority = EventPriority.LOWEST) { with(it) {
            val player = entity as? ServerPlayer ?: return@on

            // Only fall damage of 5 or more breaks a leg, so a 4.9 fall does nothing here.
            if (source.`is`(DamageTypeTags.IS_FALL) && newDamage >= 5f)
                Conditions.breakLeg(player)

            // Damage with no source entity stops here, so falls and other sourceless damage can
            // never cause bleeding or infection.
            val attacker = source.entity ?: return@on
            // Any entity hit of at least 2 damage has a 15% chance to start bleeding, zombie hits
            // included.
            if (newDamage >= 2f && Util.chance(0.15)) Conditions.startBleeding(player)

            // A zombie hit can cause both bleeding and infection; an uninfected player has a 10%
            // chance per hit.
            if (attacker.type == EntityType.ZOMBIE || attacker.type == EntityType.ZOMBIE_VILLAGER) {
                if (!Infection.isInfected(player.uuidString) && Util.chance(0.10))
                    Infection.infect(player)
            }
        } }

        Events.on<LivingEntityUseItemEvent.Finish>(priority = EventPriority.LOWEST) { with(it) {
            val player = entity as? ServerPlayer ?: return@on
            val stack = this.item

            // Both are called for every finished use, food or not.
            Conditions.drink(player, stack)
            Medicine.afterEating(player, stack)

            // Regular food still heals a little, since natural regen is off
            if (stack.get(DataComponents.FOOD) != null) player.heal(FOOD_HEAL)

            // These cure infection and also get FOOD_HEAL above, because they carry a food
            // component.
            if (stack.item == Items.GOLDEN_APPLE || stack.item == Items.ENCHANTED_GOLDEN_APPLE)
                Infection.cure(player)
        } }

        Events.on<PlayerInteractEvent.RightClickItem>(priority = EventPriority.NORMAL) { with(it) {
            val player = entity as? ServerPlayer ?: return@on
            // Off-hand events are ignored, so one click cannot use two items.
            if (this.hand != InteractionHand.MAIN_HAND) return@on
            if (rightClick(player, itemStack)) {
                // Cancelling with SUCCESS stops the normal item use whenever rightClick reports
                // that it handled the stack.
                isCanceled = true
                cancellationResult = InteractionResult.SUCCESS
            }
        } }
        // Same routing as RightClickItem, so a splint or bandage also works when the player is
        // aiming at a block.
        Events.on<PlayerInteractEvent.RightClickBlock>(priority = EventPriority.NORMAL) { with(it) {
            val player = entity as? ServerPlayer ?: return@on
            if (this.hand != InteractionHand.MAIN_HAND) return@on
            if (rightClick(player, itemStack)) {
                isCanceled = true
                cancellationResult = InteractionResult.SUCCESS
            }
        } }

        // Sleeping is never allowed
        Events.on<CanPlayerSleepEvent>(priority = EventPriority.NORMAL) { with(it) {
            val player = entity as? ServerPlayer ?: return@on
            notice(player, "&7There's no sleeping through the apocalypse.")
            // Setting any problem refuses the sleep, and the notice is sent on every attempt.
            problem = Player.BedSleepingProblem.OTHER_PROBLEM
        } }

        Events.on<PlayerEvent.PlayerRespawnEvent>(priority = EventPriority.NORMAL) { with(it) {
            val player = entity as? ServerPlayer ?: return@on
            // A respawn after leaving the End keeps the player's conditions; only a death respawn
            // resets them.
            if (!this.isEndConquered) Conditions.reset(player)
        } }

        // The number passed to each tick matches its repeat period in seconds, so change both
        // together.
        Tasks.repeat("Infections", Time.seconds(30)) { Infection.tick(30) }
        Tasks.repeat("Thirst", Time.seconds(30)) { Conditions.tickThirst() }
        Tasks.repeat("Conditions", Time.seconds(4)) { Conditions.tick(4) }
        Tasks.repeat("Playtime", Time.seconds(60)) { Stats.addPlaytime(60) }
    }

    /**
     * Returns true when the click should be used up; splint, bandage and antibiotics always return
     * true, even when nothing was used, so a refusal never falls through to normal use.
     */
    private fun rightClick(player: ServerPlayer, stack: ItemStack): Boolean {
        when (GameItems.kindOf(stack)) {
            "splint" -> {
                if (Conditions.healLeg(player)) {
                    stack.shrink(1)
                    notice(player, "&aYou splinted your leg.")
                    Quests.progress(player, "use", "splint")
                } else {
                    notice(player, "&7Your legs are fine.")
                }
                return true
            }
            "bandage" -> {
                val uuid = player.uuidString
                val remaining = bandageCooldowns.remaining(uuid)
                // The not-hurt check comes before the cooldown check: a full-health, non-bleeding
                // player gets that message and starts no cooldown.
                if (player.health >= player.maxHealth && !Conditions.isBleeding(uuid)) {
                    notice(player, "&7You're not hurt.")
                    return true
                }
                if (remaining > 0) {
                    notice(player, "&7Wait ${Time.formatDuration(remaining)} to use another bandage.")
                    return true
                }
                // The cooldown starts only after both checks pass, so refused attempts cost
                // nothing.
                bandageCooldowns.start(uuid, BANDAGE_COOLDOWN_MS)
                stack.shrink(1)
                player.heal(BANDAGE_HEAL)
                Stats.add(uuid, Stats.Key.BANDAGES_USED)
                Quests.progress(player, "use", "bandage")
                // Heals 8 whether or not the player was bleeding; the message only says whether
                // bleeding was stopped.
                notice(player, if (Conditions.stopBleeding(player)) "&aYou stopped the bleeding." else "&aYou used a bandage.")
                return true
            }
            "antibiotics" -> {
                if (Infection.isInfected(player.uuidString)) {
                    stack.shrink(1)
                    Stats.add(player.uuidString, Stats.Key.MEDICINE_USED)
                    Quests.progress(player, "use", "antibiotics")
                    Infection.cure(player)
                } else {
                    notice(player, "&7You're not infected. Save them.")
                }
                return true
            }
        }

        // Any other kind lets Medicine decide, and its result controls cancellation.
        return Medicine.use(player, stack)
    }
}
