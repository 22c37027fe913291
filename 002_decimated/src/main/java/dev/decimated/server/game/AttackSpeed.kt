package dev.decimated.server.game

import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

/**
 * Scales the player's attack-speed attribute by [MULTIPLIER].
 */
object AttackSpeed {
    /** Multiplier on attack speed: 0.75 = swings are 25% slower. */
    private const val MULTIPLIER = 0.75

    fun apply(player: ServerPlayer) {
        val speed = player.getAttribute(Attributes.ATTACK_SPEED) ?: return
        // Replace ours in place so re-applying never stacks a second modifier.
        speed.removeModifier(KEY)
        // ADD_MULTIPLIED_TOTAL with -0.25 scales the final value by 0.75, so a total of 4.0
        // becomes 3.0.
        speed.addPermanentModifier(
            AttributeModifier(KEY, -(1 - MULTIPLIER), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
        )
    }

    fun remove(player: ServerPlayer) {
        player.getAttribute(Attributes.ATTACK_SPEED)?.removeModifier(KEY)
    }

    /**
     * A fixed id lets remove and re-apply find the same modifier.
     */
    private val KEY = ResourceLocation.fromNamespaceAndPath("decimated", "attack_speed")
}
