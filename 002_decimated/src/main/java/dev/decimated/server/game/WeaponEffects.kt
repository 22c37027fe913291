/*
 * Adds non-damage weapon effects after damage lands. When a player hits directly with a weapon
 * that has stats, the victim gets that weapon's slowness stun, and player victims may start
 * bleeding; nothing happens until start registers the listener.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Util
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent

/** Weapon side effects that are not damage: stuns and bleeding. */
object WeaponEffects {
    fun start() {
        Events.on(LivingDamageEvent.Post::class.java, EventPriority.LOWEST, false) { e ->
            val attacker = e.source.entity as? ServerPlayer
            // Requiring the direct entity to be the player skips hits dealt through projectiles or
            // other intermediaries.
            if (attacker == null || e.source.directEntity != attacker) return@on
            val kind = GameItems.kindOf(attacker.mainHandItem) ?: return@on
            val stats = Weapons.stats(kind) ?: return@on
            val victim = e.entity
            // The stun lasts stunSeconds × 20 ticks, so 3 seconds gives 60 ticks, at amplifier 1
            // (Slowness II).
            if (stats.stunSeconds > 0) {
                victim.addEffect(
                    MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN,
                        stats.stunSeconds * 20, 1,
                    ),
                )
            }
            if (stats.bleedChance > 0.0 && victim is ServerPlayer) {
                if (Util.chance(stats.bleedChance)) Conditions.startBleeding(victim)
            }
        }
    }
}
