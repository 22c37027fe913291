/*
 * Defines a plate that goes into the plate gear slot on use, with armour, toughness and slowdown
 * fixed for each instance by its constructor. Its tooltip lists these stats and counts the hits
 * left from the unused durability.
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

/**
 * A plate worn in the plate slot; its durability counts the hits it can still stop.
 */
class PlateCarrierItem(
    val armor: Double,
    val toughness: Double,
    val slowdown: Double,
    properties: Properties,
) : Item(properties) {
    override fun use(
        level: Level,
        player: Player,
        hand: InteractionHand,
    ): InteractionResultHolder<ItemStack> = equip(level, player, hand, Gear.PLATE, SoundEvents.ARMOR_EQUIP_IRON.value())

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        lines: MutableList<Component>,
        flag: TooltipFlag,
    ) {
        lines.add(Component.literal("Wear in the plate slot").withStyle(ChatFormatting.GRAY))
        // The damage hint is armour times four, truncated by toInt, so 2.6 armour reads as up to
        // 10% less damage.
        lines.add(
            Component.literal("+${armor.fmt()} armour (up to ${(armor * 4).toInt()}% less damage)")
                .withStyle(ChatFormatting.BLUE),
        )
        // The toughness and slowdown lines appear only when their value is above zero.
        if (toughness > 0) {
            lines.add(
                Component.literal("+${toughness.fmt()} toughness (better against heavy hits)")
                    .withStyle(ChatFormatting.BLUE),
            )
        }
        // A slowdown of 0.25 shows as -25% speed.
        if (slowdown > 0) {
            lines.add(Component.literal("-${(slowdown * 100).toInt()}% speed").withStyle(ChatFormatting.RED))
        }
        // The line turns red when fewer than a quarter of the hits remain, using integer division:
        // a 10-hit plate turns red only at 1 left, since 10/4 is 2.
        val left = stack.maxDamage - stack.damageValue
        lines.add(
            Component.literal("Stops $left more hits (of ${stack.maxDamage})")
                .withStyle(if (left < stack.maxDamage / 4) ChatFormatting.RED else ChatFormatting.DARK_GRAY),
        )
    }

    /**
     * Whole numbers print without a decimal, so 3.0 shows as 3 while 2.5 stays 2.5.
     */
    private fun Double.fmt() = if (this % 1.0 == 0.0) toInt().toString() else toString()
}
