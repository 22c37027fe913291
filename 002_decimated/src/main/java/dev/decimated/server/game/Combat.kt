/*
 * Handles every living death: a player victim's state is reset, then the killer is resolved,
 * either the player credited with the kill or, failing that, a landmine owner. The kill is
 * recorded, coins are paid and a message may be sent. The xpTo map carries XP routing between
 * handlers: onLivingDeath stores victim entity id to killer UUID. onExperienceDrop consumes the
 * entry for mobs, and onLivingDeathXp consumes it for players. Both death handlers share the
 * lowest priority, and onLivingDeathXp needs the entry written by onLivingDeath for the same
 * event.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Util
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.item.ItemEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent

object Combat {
    private val log = Log("Combat")

    private const val BANDAGE_DROP_CHANCE = 0.05
    /**
     * Maps a dying entity's id to its online killer's UUID until the XP handlers remove it.
     */
    private val xpTo = HashMap<Int, String>()

    /**
     * Uses the damage source's entity first, then the victim's kill credit; yields null when
     * neither is a player, such as a mob or environmental kill.
     */
    private fun killerOf(victim: LivingEntity, event: LivingDeathEvent): ServerPlayer? =
        event.source.entity as? ServerPlayer
            ?: victim.killCredit as? ServerPlayer

    fun start() {
        Events.on(LivingDeathEvent::class.java, EventPriority.LOWEST, false) { e -> onLivingDeath(e) }
        Events.on(LivingExperienceDropEvent::class.java, EventPriority.LOWEST, false) { e -> onExperienceDrop(e) }
        Events.on(LivingDeathEvent::class.java, EventPriority.LOWEST, false) { e -> onLivingDeathXp(e) }
    }

    private fun announceKill(weapon: String?, victimPlayer: ServerPlayer, killer: ServerPlayer, times: Int?) {
        val prefix = if (weapon != null) "&cYour $weapon killed &f" + victimPlayer.getPlayerName()
        else "&cYou killed &f" + victimPlayer.getPlayerName()
        // With times = 3 this ends in " again! (3 times)"; a null or 1 count gets just "!".
        notice(killer, if (times != null && times > 1) "$prefix &cagain! &7($times times)" else "$prefix&c!")
    }

    private fun onLivingDeath(e: LivingDeathEvent) {
        if (e.isCanceled) return
        val victim = e.entity
        val victimType = entityTypeName(victim)
        val victimPlayer = victim as? ServerPlayer
        if (victimPlayer != null) {
            // This cleanup runs for every player death, before the early return, so deaths without
            // a player killer still get a grave and reset state.
            KeepLevel.remember(victimPlayer)
            Hordes.disqualify(victimPlayer.getUuidString())
            Infection.cure(victimPlayer, false)
            Stats.recordDeath(victimPlayer.getUuidString())
            // Stimulants don't outlive you.
            Medicine.clearStimulants(victimPlayer)
            try {
                Graves.create(victimPlayer)
            } catch (ex: Exception) {
                // A failed grave is only logged, so the rest of the death handling still runs.
                log.error("Creating a grave failed (normal drops instead)", ex)
            }
        }
        val directKiller = killerOf(victim, e)
        // The landmine lookup is used only when no player is credited directly.
        val mineOwner = if (directKiller == null) Traps.landmineKiller(victim) else null
        if (directKiller == null && mineOwner == null) return
        // UUID + name rather than a live ServerPlayer: a landmine's owner may be offline.
        val killerUuid = directKiller?.getUuidString()
            ?: mineOwner!!.first
        val killerName = directKiller?.getPlayerName()
            ?: mineOwner!!.second
        val weapon = if (directKiller == null) "landmine" else null
        // For mob victims the right side is null, so this never matches.
        if (killerUuid == victimPlayer?.getUuidString()) return // owner set off their own mine
        // An offline mine owner leaves killer null: no XP routing, no quest progress, and the kill
        // is recorded by UUID and name.
        val killer = directKiller ?: Server.player(killerUuid)
        if (killer != null) {
            xpTo[victim.id] = killer.getUuidString()
            Quests.progress(killer, "kill", victimType)
        }
        val coins = Rewards.coinsForKill(victimType)
        val how = if (weapon != null) " with a $weapon" else ""
        if (victimPlayer != null) {
            log.info(killerName + " killed " + victimPlayer.getPlayerName() + how + " (" + coins + " coins)")
        } else {
            log.debug(killerName + " killed a " + victimType + how + " (" + coins + " coins)")
        }
        // Zombies occasionally drop a bandage.
        if (victim.type == EntityType.ZOMBIE && Util.chance(BANDAGE_DROP_CHANCE)) {
            victim.level().addFreshEntity(
                ItemEntity(
                    victim.level(), victim.x, victim.y, victim.z,
                    GameItems.create("bandage")
                )
            )
        }
        if (killer != null) {
            Killboard.record(killer, victimType, victimPlayer?.getUuidString(), victimPlayer?.getPlayerName(), weapon)
        } else {
            Killboard.recordOffline(killerUuid, killerName, victimType, victimPlayer?.getUuidString(), victimPlayer?.getPlayerName(), weapon)
        }
        // The follow-up runs after the coins are added; the kill message needs both a player
        // victim and an online killer.
        Profiles.addCoins(killerUuid, coins) {
            Stats.add(killerUuid, Stats.Key.COINS_EARNED, coins)
            if (victimPlayer != null && killer != null) {
                Killboard.countKillsOfPlayer(killerUuid, victimPlayer.getUuidString()) { times ->
                    announceKill(weapon, victimPlayer, killer, times)
                }
            }
            PlayerStats.refresh(listOf(killerUuid))
        }
    }

    private fun onExperienceDrop(e: LivingExperienceDropEvent) {
        // Players drop no XP; their killer gets a flat reward on the death event instead.
        if (e.entity is ServerPlayer) {
            e.droppedExperience = 0
            return
        }
        // Removing the entry keeps the map from growing; if the killer has gone offline, the XP is
        // left to drop normally.
        val to = xpTo.remove(e.entity.id) ?: return
        val killer = Server.player(to)
        if (killer != null) {
            killer.giveExperiencePoints(e.droppedExperience)
            e.droppedExperience = 0
        }
    }

    private fun onLivingDeathXp(e: LivingDeathEvent) {
        if (e.isCanceled || e.entity !is ServerPlayer) return
        val to = xpTo.remove(e.entity.id) ?: return
        val killer = Server.player(to) ?: return
        // Player victims always give this fixed 50 points, whatever XP they held.
        killer.giveExperiencePoints(50)
    }
}
