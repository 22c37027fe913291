package dev.decimated.client

import com.mojang.blaze3d.platform.InputConstants
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.common.NeoForge
import org.lwjgl.glfw.GLFW
import kotlin.math.exp

/** A "zoom" key: hold it and the field of view narrows; scrolling while it's held
 *  changes how far it zooms.
 */
object ZoomClient {
    val ZOOM = KeyMapping(
        "key.decimated.zoom",
        // Only active in game.
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        // C by default.
        GLFW.GLFW_KEY_C,
        "key.categories.decimated"
    )

    /** The zoom factor when the key is first held. */
    private const val DEFAULT = 4.0
    private const val MIN = 1.5
    private const val MAX = 16.0

    /** The current zoom factor; scrolling while zoomed changes it.
     *  Reuses vanilla's smooth camera for smoothing mouse.
     */
    private var level = DEFAULT
    /** How far the zoom has eased in, from 0 to 1. */
    private var amount = 0.0
    private var lastFrame = 0L
    private var zooming = false
    private var smoothBefore = false

    fun register(modBus: IEventBus) {
        modBus.addListener(RegisterKeyMappingsEvent::class.java) { it.register(ZOOM) }
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) { tick() }
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFov::class.java) { fov(it) }
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseScrollingEvent::class.java) {
            if (zooming) {
                // 1.25 and 0.8 are inverses, so one notch up then one down returns to the same
                // level, e.g. 4 → 5 → 4. Cancelling keeps the scroll from changing the hotbar
                // slot.
                level = (level * if (it.scrollDeltaY > 0) 1.25 else 0.8).coerceIn(MIN, MAX)
                it.isCanceled = true
            }
        }
    }

    private fun tick() {
        val mc = Minecraft.getInstance()
        // Opening a screen counts as releasing the key.
        val held = ZOOM.isDown && mc.player != null && mc.screen == null
        // Acts only when held changes, so the player's smoothCamera is saved once on press and
        // restored once on release.
        if (held == zooming) return
        zooming = held
        if (held) {
            smoothBefore = mc.options.smoothCamera
            mc.options.smoothCamera = true
        } else {
            mc.options.smoothCamera = smoothBefore
            level = DEFAULT
        }
    }

    private fun fov(e: ViewportEvent.ComputeFov) {
        // Only the world view, not the held item.
        if (!e.usedConfiguredFov()) return
        val now = System.nanoTime()
        // The first frame eases by nothing. The 0.1 s cap keeps a stall from finishing the ease in
        // one jump.
        val dt = if (lastFrame == 0L) 0.0 else ((now - lastFrame) / 1e9).coerceAtMost(0.1)
        lastFrame = now
        // Eases amount toward the target, independent of the frame rate.
        val target = if (zooming) 1.0 else 0.0
        // At 60 fps, dt ≈ 0.0167, so each frame closes about 26% of the remaining gap.
        amount += (target - amount) * (1 - exp(-dt * 18))
        // Snaps to zero so the field of view stops being changed once the zoom has eased out.
        if (amount < 0.001) {
            amount = 0.0
            return
        }
        // zoom x => fov / (1 + (x - 1) * amount)
        e.fov = e.fov / (1 + (level - 1) * amount)
    }
}
