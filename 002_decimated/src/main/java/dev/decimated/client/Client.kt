package dev.decimated.client

import dev.decimated.Decimated
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLPaths
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Client-side helpers shared across features: the site address, toasts, chat, commands,
 * sounds and links.
 */
object Client {
    val SITE: String get() = Decimated.SITE

    const val SERVER_ADDRESS = "play.game-host.example"

    /** `config/decimated/` */
    val DIR: Path = FMLPaths.CONFIGDIR.get().resolve("decimated")

    /** A single daemon thread for background work. */
    val BACKGROUND: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "Decimated updater").apply { isDaemon = true }
    }

    // region core

    /** Base URL, [SITE] plus a trailing slash. Overridable with `-Ddecimated.client.url=...`. */
    val BASE_URL: String by lazy { System.getProperty("decimated.client.url", "$SITE/") }

    val modVersion: String by lazy {
        ModList.get().getModContainerById(Decimated.MOD_ID).map { it.modInfo.version.toString() }.orElse("?")
    }

    val mc: Minecraft get() = Minecraft.getInstance()

    /** Run on the game thread: right away if already on it, otherwise queued. */
    fun onGameThread(task: () -> Unit) {
        // On the game thread the task finishes before this returns. From any other thread it is
        // only queued.
        if (mc.isSameThread) task() else mc.execute(task)
    }

    // endregion

    // region chat

    /** Shows a system toast. */
    fun toast(title: String, message: String) = mc.execute {
        // This is always queued, even on the game thread. Every toast shares one id, so a new
        // toast replaces the one showing instead of stacking.
        SystemToast.addOrUpdate(
            mc.toasts,
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            Component.literal(title),
            Component.literal(message),
        )
    }

    /** A line in YOUR chat, and only yours. */
    fun chat(message: String) = onGameThread {
        // With no player loaded, the message is dropped.
        if (mc.player != null) mc.gui.chat.addMessage(Component.literal(message))
    }

    /**
     * Run a command AS this player (a leading `/` is optional). Goes up the NORMAL wire -
     * the server checks permissions like it always does.
     */
    fun command(command: String) = onGameThread {
        // Nothing is sent when there is no player or connection.
        mc.player?.connection?.sendCommand(command.removePrefix("/"))
    }

    /** Say something in chat as this player. */
    fun say(message: String) = onGameThread {
        mc.player?.connection?.sendChat(message)
    }

    // endregion

    // region sound

    /** Play a UI sound locally by ID, like "minecraft:entity.experience_orb.pickup". */
    fun sound(id: String, volume: Float = 1f, pitch: Float = 1f) = onGameThread {
        // An invalid id throws here, on the game thread, not in the caller.
        val rl = ResourceLocation.parse(id)
        // forUI takes pitch before volume, the reverse of this method's parameters.
        mc.soundManager.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(rl), pitch, volume))
    }

    /** The buttons. One place, so a click sounds the same everywhere. */
    fun click() = sound("minecraft:ui.button.click", 0.6f)

    // endregion

    // region links

    /**
     * Open a URL through the standard "you're leaving the game" confirm dialog vanilla uses.
     * Only http(s) links are allowed.
     */
    fun openUrl(url: String) {
        // This throws on the caller's thread before anything is queued.
        require(url.startsWith("https://") || url.startsWith("http://")) { "Only http(s) links" }
        onGameThread { ConfirmLinkScreen.confirmLinkNow(mc.screen, url) }
    }

    // endregion

}
