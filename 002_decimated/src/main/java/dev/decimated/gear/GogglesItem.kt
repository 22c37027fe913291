/*
 * Defines battery-powered goggles that go into the head gear slot on use, with the stack's unused
 * durability serving as the charge. The companion helpers work out the charge as max damage minus
 * damage and read a flipped-down flag from a data component. `working` combines both: it needs the
 * item to be goggles, flipped down and with charge above zero. The tooltip and the durability bar
 * both read the charge and turn red below a fifth of the maximum.
 */
package dev.decimated.gear

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/** Head-worn goggles that run on a battery; the charge left is the unused durability of the stack.
 */
class GogglesItem(
    val kind: Kind,
    properties: Properties,
) : Item(properties) {
    enum class Kind(val battery: Int) {
        NIGHT_VISION(1800),
        THERMAL(1200),
    }

    override fun isEnchantable(stack: ItemStack) = false

    /** The bar turns red once less than a fifth of the charge is left. */
    override fun getBarColor(stack: ItemStack) =
        if (charge(stack) < stack.maxDamage / 5) 0xD04030 else 0x50C050

    override fun use(
        level: Level,
        player: Player,
        hand: InteractionHand,
    ): InteractionResultHolder<ItemStack> = equip(level, player, hand, Gear.HEAD, SoundEvents.ARMOR_EQUIP_LEATHER.value())

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        lines: MutableList<Component>,
        flag: TooltipFlag,
    ) {
        lines.add(
            Component.literal("Wear in the head slot, N flips them down (on) and up")
                .withStyle(ChatFormatting.GRAY),
        )
        lines.add(
            Component.literal(
                when (kind) {
                    Kind.NIGHT_VISION -> "See in the dark, in green"
                    Kind.THERMAL -> "See in the dark; people, animals and the infected glow white"
                },
            ).withStyle(ChatFormatting.BLUE),
        )
        val left = charge(stack)
        // Zero or negative charge shows the flat-battery message instead of a percentage.
        lines.add(
            if (left <= 0) {
                Component.literal("Battery flat: needs a Battery").withStyle(ChatFormatting.RED)
            } else {
                // Both figures use integer division, and the minutes round up: with a maximum of
                // 1800 and 61 left, this shows 3% and 2 min.
                Component.literal("Battery ${left * 100 / stack.maxDamage}% (${(left + 59) / 60} min)")
                    .withStyle(if (left < stack.maxDamage / 5) ChatFormatting.RED else ChatFormatting.DARK_GRAY)
            },
        )
    }

    companion object {
        /**
         * A stack that lacks the flipped-down component counts as up.
         */
        fun isDown(stack: ItemStack): Boolean = stack.getOrDefault(GearContent.GOGGLES_DOWN.get(), false)

        fun charge(stack: ItemStack): Int = stack.maxDamage - stack.damageValue

        /**
         * A flipped-down stack with no charge left does not count as working.
         */
        fun working(stack: ItemStack): Boolean =
            stack.item is GogglesItem && isDown(stack) == true && charge(stack) > 0
    }
}
