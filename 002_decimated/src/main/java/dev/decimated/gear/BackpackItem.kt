/*
 * Wearable backpack holding rows × 9 slots; right-clicking equips it into the backpack gear slot
 * through the shared equip helper, and its tooltip shows capacity and filled slots from the
 * stack's container component.
 */
package dev.decimated.gear

import net.minecraft.ChatFormatting
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.item.component.ItemContainerContents
import net.minecraft.world.level.Level

class BackpackItem(val rows: Int, properties: Properties) : Item(properties) {

    /**
     * The result carries a copy of the previously worn backpack, which takes the held stack's
     * place; only the server puts one of the held item on.
     */
    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> = equip(
        level, player, hand, Gear.BACKPACK, SoundEvents.ARMOR_EQUIP_LEATHER.value(),
    )

    // Backpacks can't be stored inside other container items.
    override fun canFitInsideContainerItems(): Boolean = false

    override fun appendHoverText(stack: ItemStack, context: TooltipContext, lines: MutableList<Component>, flag: TooltipFlag) {
        lines.add(Component.literal("Wear in the backpack slot").withStyle(ChatFormatting.GRAY))
        lines.add(Component.literal("${rows * 9} slots").withStyle(ChatFormatting.BLUE))
        // Counts non-empty stacks only; a stack without the component reads as EMPTY and gives 0.
        // For example, rows = 3 with four filled slots shows "4 of 27 in use".
        val used = stack.getOrDefault(
            DataComponents.CONTAINER, ItemContainerContents.EMPTY,
        ).nonEmptyItems().count()
        if (used > 0) lines.add(Component.literal("$used of ${rows * 9} in use").withStyle(ChatFormatting.DARK_GRAY))
    }
}
