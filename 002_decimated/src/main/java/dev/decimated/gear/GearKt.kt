@file:JvmName("GearKt")

package dev.decimated.gear

import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/**
 * Shared right-click behaviour for the wearable pieces: on the server, puts one of the held item into
 * the given gear slot; on both sides, hands back a copy of what was worn there.
 */
internal fun equip(level: Level, player: Player, hand: InteractionHand, slot: Int, sound: SoundEvent): InteractionResultHolder<ItemStack> {
    val held = player.getItemInHand(hand)
    val gear = GearContent.gear(player)
    // Copied before the slot is overwritten, so the hand receives the previously worn item.
    val worn = gear.getStackInSlot(slot).copy()
    if (!level.isClientSide) {
        // One item of the held stack goes into the slot; the hand's stack is then replaced by the
        // returned worn copy.
        gear.setStackInSlot(slot, held.copyWithCount(1))
        level.playSound(null, player.x, player.y, player.z, sound, SoundSource.PLAYERS, 1f, 1f)
    }
    // The client also reports success, so the swing and hand update happen on both sides.
    return InteractionResultHolder.sidedSuccess(worn, level.isClientSide)
}
