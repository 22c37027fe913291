package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.net.Link
import net.minecraft.network.chat.Component

/**
 * The client half of admin mode. Whether the player is an admin comes from the server; this tracks
 * whether the admin has switched the mode off.
 */
object Admin : Feature() {

    /**
     * Defaults to on. The switch survives losing admin rights and takes effect again if they
     * return, since mode() needs both.
     */
    private var on = true

    val isAdmin: Boolean get() = Link.player?.admin ?: false

    /** Admin mode is live: authorised and not switched off. */
    fun mode(): Boolean = on && isAdmin

    /** Flip it, with a click and an overlay message when no screen is open. */
    fun toggle() {
        // Non-admins cannot flip it, so it stays where an admin last left it.
        if (!isAdmin) return
        on = !on
        Client.sound("minecraft:ui.button.click", 0.25f, if (on) 1.3f else 0.8f)
        // With a screen open, only the click signals the change.
        if (Client.mc.screen == null) {
            Client.mc.gui.setOverlayMessage(
                Component.literal(if (on) "§cAdmin mode §fon §8· Ctrl+T" else "§7Admin mode §8off"),
                false,
            )
        }
    }

    override fun event(name: String, data: Any?) {
        if (name == "admin:toggle") toggle()
    }
}
