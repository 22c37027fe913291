/*
 * Every five seconds, goes through the entities of every world, counting zombies and giving each
 * one a 30% movement speed boost at night that is taken off by day. The modifier carries one fixed
 * id, so a zombie that has it is already boosted.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

/** Zombies get faster at night. Also keeps the live count of zombies in all worlds. */
object ZombieSpeed {

    /** Extra speed at night: 0.3 = 30% faster. */
    private const val NIGHT_BONUS = 0.3

    private val KEY = ResourceLocation.fromNamespaceAndPath("decimated", "night_speed")

    @Volatile
    var zombieCount: Int = 0
        private set

    fun start() {
        Tasks.repeat("Zombie speed", Time.seconds(5)) { update() }
    }

    private fun update() {
        val night = Time.isNight(Time.dayTime())
        var count = 0
        for (level in Server.mc.allLevels) {
            for (entity in level.allEntities) {
                if (!isZombie(entity)) continue
                // The count comes before the attribute check, so a zombie with no movement speed
                // attribute is still counted but never boosted.
                count++
                val speed = (entity as? LivingEntity)?.getAttribute(Attributes.MOVEMENT_SPEED) ?: continue
                val fast = speed.getModifier(KEY) != null
                if (night && !fast) {
                    // ADD_MULTIPLIED_BASE adds 0.3 times the base, so a base of 0.23 becomes
                    // 0.299. The modifier is transient, so it is not saved with the entity.
                    speed.addTransientModifier(AttributeModifier(KEY, NIGHT_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_BASE))
                } else if (!night && fast) {
                    speed.removeModifier(KEY)
                }
            }
        }
        zombieCount = count
    }
}
