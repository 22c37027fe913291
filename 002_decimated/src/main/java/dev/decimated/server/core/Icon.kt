package dev.decimated.server.core

import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.ItemLore

// Turns the stack into a menu button: an '&'-coded name and lore lines ("" for a blank line).
fun icon(stack: ItemStack, name: String, vararg lore: String): ItemStack {
    // Changes the stack in place and returns it.
    stack.set(DataComponents.CUSTOM_NAME, Text.of(name))
    // Lore is set only when given; otherwise the stack keeps any lore it had.
    if (lore.isNotEmpty()) stack.set(DataComponents.LORE, ItemLore(lore.map { Text.of(it) }))
    return stack
}

/**
 * Has its own JVM name, because as an extension it would clash with icon(stack, name, lore).
 */
@JvmName("iconOf")
fun ItemStack.icon(name: String, vararg lore: String): ItemStack = icon(this, name, *lore)
