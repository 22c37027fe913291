package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen

// After leaving a game, open the title screen instead of the Multiplayer list.
object LeaveToMenu : Feature() {
    // The next Multiplayer screen to open follows a leave.
    private var justLeft = false

    // Back to the title screen whenever we leave a game.
    override fun leave() {
        justLeft = true
    }

    override fun screenOpen(name: String, screen: Screen) {
        // Reaching the title screen or the main menu means we already left.
        if (screen is TitleScreen || name == "menu") {
            justLeft = false
            return
        }
        // Only the first Multiplayer screen after a leave is swapped out. Later visits open it as
        // normal.
        if (screen is JoinMultiplayerScreen && justLeft) {
            // Cleared before scheduling, so the TitleScreen opening and any repeat Multiplayer
            // open never trigger a second swap.
            justLeft = false
            // Switch to the title screen on a later task, outside this screen change.
            Client.mc.execute { Client.mc.setScreen(TitleScreen()) }
        }
    }
}
