package dev.decimated.client

import net.minecraft.client.gui.screens.Screen
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent

/**
 * One client feature's hooks, all defaulted to no-op so a feature overrides only what it uses.
 * Register the object in Features. Hooks returning a Boolean claim the input by returning true.
 */
abstract class Feature {

    /** Per-frame draw in the HUD layer above all others. */
    open fun render(width: Int, height: Int, partialTick: Float) {}

    /** Per-frame draw in the HUD layer below all others. */
    open fun renderUnder(width: Int, height: Int, partialTick: Float) {}

    /** Every client tick. */
    open fun tick() {}

    /** The game client logged in. */
    open fun join() {}

    /** The game client logged out. */
    open fun leave() {}

    /** The local player was recreated after a respawn. */
    open fun respawn() {}

    /** Keyboard input. Return true to consume the key. */
    open fun key(key: Int, scancode: Int, action: Int, modifiers: Int): Boolean = false

    /** Mouse button in-world. Return true to cancel. */
    open fun mouse(button: Int, action: Int, modifiers: Int): Boolean = false

    /** Mouse wheel in-world. Return true to consume. */
    open fun scroll(amount: Double): Boolean = false

    /** A chat or action-bar line. Return true to suppress it. */
    open fun chat(text: String, actionBar: Boolean): Boolean = false

    /** A screen just opened. */
    open fun screenOpen(name: String, screen: Screen) {}

    /** A screen just closed. */
    open fun screenClosed(name: String, screen: Screen) {}

    /** Draw over an external screen after it has rendered. */
    open fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {}

    /** Mouse press on an external screen; return true to consume before its widgets see it. */
    open fun screenPress(screen: Screen, x: Double, y: Double, button: Int): Boolean = false

    /** Draw an overlay over a menu. */
    open fun menuOverlay(width: Int, height: Int, mouseX: Int, mouseY: Int) {}

    /** A click on a menu covered by [menuOverlay]; return true to consume it. */
    open fun menuClick(x: Double, y: Double): Boolean = false

    /** Mouse wheel on an external screen; return true to consume. */
    open fun screenScroll(screen: Screen, x: Double, y: Double, amount: Double): Boolean = false

    /** Keyboard input on an external screen; return true to consume. */
    open fun screenKey(screen: Screen, key: Int, modifiers: Int): Boolean = false

    /** Add lines to an item tooltip. */
    open fun tooltip(event: ItemTooltipEvent) {}

    /** A named event with an optional payload. See ClientEvents.event. */
    open fun event(name: String, data: Any?) {}
}
