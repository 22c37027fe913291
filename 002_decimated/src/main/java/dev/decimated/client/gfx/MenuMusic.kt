package dev.decimated.client.gfx

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.client.sounds.SoundManager
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundSource

/**
 * The menu theme (decimated:menu_theme), looped while no world is loaded.
 */
object MenuMusic {
    private val TRACK = ResourceLocation.fromNamespaceAndPath("decimated", "menu_theme")
    private const val CHECK_TICKS = 40 // ~2s between "still playing?" polls

    /**
     * Volatile because this flag can be written from another thread.
     */
    @Volatile var enabled = true
    private var playing: SoundInstance? = null
    // ticks since our track was last started; isActive() is only polled once
    // CHECK_TICKS have passed
    private var sinceStarted = 0

    fun tick(ready: Boolean) {
        val mc = Minecraft.getInstance()
        val sounds: SoundManager = mc.soundManager
        // "Menu" means no level is loaded.
        val inMenu = enabled && mc.level == null
        if (!inMenu) {
            stop()
            return
        }
        // keep the game's own music from playing over the theme
        mc.musicManager.stopPlaying()
        // if the caller isn't ready or the sound event isn't registered,
        // don't start a fresh instance — just stop.
        if (!ready || sounds.getSoundEvent(TRACK) == null) {
            stop()
            return
        }
        // isActive() is only checked once CHECK_TICKS have passed since the last start. If the
        // track is found inactive then, a new instance replaces it.
        sinceStarted++
        val current = playing
        val shouldStart = current == null ||
            (sinceStarted >= CHECK_TICKS && !sounds.isActive(current))
        if (shouldStart) {
            // looping and non-positional
            val instance = SimpleSoundInstance(
                TRACK, SoundSource.MUSIC, 1f, 1f,
                SoundInstance.createUnseededRandom(), true, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true,
            )
            sounds.play(instance)
            playing = instance
            sinceStarted = 0
        }
    }

    fun stop() {
        val current = playing ?: return
        Minecraft.getInstance().soundManager.stop(current)
        // Clearing this makes the next menu tick start a fresh instance straight away.
        playing = null
    }
}
