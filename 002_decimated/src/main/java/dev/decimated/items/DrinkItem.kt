/*
 * Defines a drinkable item: use starts a 32-tick drinking action, and when it completes,
 * finishUsingItem consumes one drink and hands back a glass bottle.
 */
package dev.decimated.items

import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ItemUtils
import net.minecraft.world.item.Items
import net.minecraft.world.item.UseAnim
import net.minecraft.world.level.Level

public class DrinkItem(properties: Properties) : Item(properties) {
    override fun getUseAnimation(stack: ItemStack): UseAnim = UseAnim.DRINK
    override fun getUseDuration(stack: ItemStack, entity: LivingEntity): Int = 32
    override fun getDrinkingSound(): SoundEvent = SoundEvents.GENERIC_DRINK
    override fun getEatingSound(): SoundEvent = SoundEvents.GENERIC_DRINK

    override fun use(
        level: Level,
        player: Player,
        hand: InteractionHand,
    ): InteractionResultHolder<ItemStack> {
        // Starting the use lets the game call finishUsingItem once the use duration has passed.
        return ItemUtils.startUsingInstantly(level, player, hand)
    }

    /** Uses up one drink and hands back an empty glass bottle; creative players keep the drink. */
    override fun finishUsingItem(
        stack: ItemStack,
        level: Level,
        entity: LivingEntity,
    ): ItemStack {
        val player: Player? = entity as? Player
        // A creative player keeps the stack unchanged and gets no bottle.
        if (player != null && player.abilities.instabuild) return stack
        stack.shrink(1)
        val bottle = ItemStack(Items.GLASS_BOTTLE)
        // When the last drink is gone, the bottle becomes the returned stack and takes its place
        // in the hand.
        if (stack.isEmpty) return bottle
        // With drinks left, the bottle goes into the inventory, or is dropped when the inventory
        // is full; a non-player entity gets no bottle here.
        if (player != null && !player.inventory.add(bottle)) {
            player.drop(bottle, false)
        }
        return stack
    }
}
