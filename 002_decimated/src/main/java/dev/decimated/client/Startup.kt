package dev.decimated.client

import dev.decimated.Decimated
import dev.decimated.client.script.ClientScripts
import dev.decimated.client.update.BuiltInPacks
import dev.decimated.client.update.ModUpdater
import dev.decimated.client.update.RequiredMods

/** Updates & co on the background, so they don't freeze the menu.
 *  Toasting must be done on the main thread ("mc.execute").
 */
object Startup {
    /** Set once the startup work has finished, even if part of it failed. */
    @Volatile var done = false
        private set

    /** Runs the startup work on the background thread. */
    fun start() {
        // A throw in any step skips the steps after it, but the finally still sets done.
        Client.BACKGROUND.execute {
            try {
                ModUpdater.cleanUp(Client.DIR)
                modUpdate()
                requiredMods()
                BuiltInPacks.removeDownloadedPacks()
                ClientScripts.init()
            } finally {
                done = true
            }
        }
    }

    fun checkForUpdates() {
        // Reruns only the checks, without cleanUp or scripts, and never touches done.
        Client.BACKGROUND.execute { modUpdate(); requiredMods() }
    }

    fun checkForModUpdate() {
        Client.BACKGROUND.execute { modUpdate() }
    }

    private fun modUpdate() {
        try {
            if (ModUpdater.check(Client.DIR))
                // The check runs on the background thread, and the toast is posted to the main
                // thread.
                Client.mc.execute(::announceModUpdate)
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't check for a mod update: {}", e.toString())
        }
        // Checked outside the try, so a failure recorded by a check that then threw is still
        // announced.
        if (ModUpdater.failure != null)
            Client.mc.execute(::announceModUpdateFailed)
    }

    private fun requiredMods() {
        try {
            if (RequiredMods.check())
                Client.mc.execute(::announceRequiredMods)
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't check the server's mods: {}", e.toString())
        }
        if (RequiredMods.failed().isNotEmpty())
            // Failed installs only fire the event later, with no toast.
            ClientEvents.later { ClientEvents.event("mods:installed") }
    }

    fun announceRequiredMods() {
        val names = RequiredMods.installed()
        // Nothing installed means no toast and no event.
        if (names.isEmpty()) return
        Client.toast(
            "Installed ${names.joinToString(", ")}",
            "Restart Minecraft to play on the server"
        )
        ClientEvents.event("mods:installed")
    }

    fun announceModUpdate() {
        // Re-read on the main thread because the state may have changed since the check posted
        // this.
        if (!ModUpdater.updatePending) return
        Client.toast(
            "Decimated was updated",
            "Restart Minecraft to finish, or things may break"
        )
        ClientEvents.event("mod:update")
    }

    // The event fires every time the check fails, but the toast appears once per session.
    private var failureAnnounced = false

    private fun announceModUpdateFailed() {
        // The failure may be cleared by the time this runs on the main thread; then nothing
        // happens.
        val failure = ModUpdater.failure ?: return
        ClientEvents.event("mod:updateFailed", failure)
        if (failureAnnounced) return
        failureAnnounced = true
        Client.toast(
            "Decimated couldn't update",
            "Download it from the website and replace it in your mods folder"
        )
    }
}
