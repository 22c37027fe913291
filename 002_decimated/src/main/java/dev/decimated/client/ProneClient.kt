/*
 * Runs the client side of the prone pose, driven by one key mapping. Each client tick, key clicks
 * toggle the local down flag. In "hold" mode, letting go of the key ends the pose. set keeps down,
 * the local Prone.apply state and the server in step by sending Prone.SetProne. Jump input is
 * suppressed while prone, and a jump press stands the player up instead.
 */
package dev.decimated.client

import com.mojang.blaze3d.platform.InputConstants
import dev.decimated.prone.Prone
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.PlayerTickEvent
import net.neoforged.neoforge.network.PacketDistributor
import org.lwjgl.glfw.GLFW

/** Runs the client end of prone. */
object ProneClient {
    /** The prone key, left control by default. */
    val PRONE = KeyMapping(
        "key.decimated.prone", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.decimated"
    )
    private var down = false
    /**
     * Time of the press that last made the player prone; 0 means no press is being tracked.
     */
    private var pressedAt = 0L

    /** Set when jump stands the player up, so the jump is held off until the key is let go. */
    private var holdJump = false

    fun register(modBus: IEventBus) {
        modBus.addListener<RegisterKeyMappingsEvent> { it.register(PRONE) }

        val bus = NeoForge.EVENT_BUS
        bus.addListener<ClientTickEvent.Post> { tick() }
        bus.addListener<PlayerTickEvent.Post> { playerTick(it) }
        bus.addListener<InputEvent.Key> {
            val mc = Minecraft.getInstance()
            // Pressing jump while prone stands up instead of jumping.
            if (down && it.action == GLFW.GLFW_PRESS && mc.screen == null
                && mc.options.keyJump.isActiveAndMatches(InputConstants.getKey(it.key, it.scanCode))
            ) {
                holdJump = true
                set(false)
            }
        }
        bus.addListener<MovementInputUpdateEvent> { event ->
            if (holdJump && !Minecraft.getInstance().options.keyJump.isDown)
                holdJump = false
            // Clearing jumping here blocks the jump the same tick, and holdJump keeps it blocked
            // until the key is physically released.
            if (down || holdJump)
                event.input.jumping = false
        }
        // On respawn or logout only the local flag is reset; no packet is sent and Prone.apply is
        // not called.
        bus.addListener<ClientPlayerNetworkEvent.Clone> {
            down = false
        }
        bus.addListener<ClientPlayerNetworkEvent.LoggingOut> {
            down = false
        }
    }

    private fun tick() {
        val player = Minecraft.getInstance().player
        if (player == null) {
            // Clicks queued with no player are thrown away, so they can't toggle prone later on
            // joining.
            while (PRONE.consumeClick()) {}
            return
        }
        while (PRONE.consumeClick()) {
            // Clicks made while a screen is open are dropped rather than kept for later.
            if (Minecraft.getInstance().screen != null)
                continue
            if (down) {
                set(false)
                pressedAt = 0L
            } else if (Prone.allowed(player)) {
                set(true)
                pressedAt = System.currentTimeMillis()
            }
        }
        // In hold mode, letting go of the key stands up again.
        if (pressedAt != 0L && !PRONE.isDown) {
            // A press that stood the player up already set pressedAt to 0, so this only reacts to
            // the release after a press that went prone. In any other mode the release just stops
            // the tracking, and a second press stands up.
            if (down && Settings.values.proneMode == "hold")
                set(false)
            pressedAt = 0L
        }
        // Ends the pose as soon as Prone.allowed stops holding, for example after a state change.
        if (down && !Prone.allowed(player))
            set(false)
    }

    private fun playerTick(event: PlayerTickEvent.Post) {
        val player = event.entity as? LocalPlayer ?: return
        // Applies the prone state again every player tick, for the local player only.
        if (down && player == Minecraft.getInstance().player)
            Prone.apply(player, true)
    }

    private fun set(prone: Boolean) {
        val player = Minecraft.getInstance().player ?: return
        // Repeated calls with the same value send no duplicate packet.
        if (prone == down)
            return
        down = prone
        Prone.apply(player, prone)
        PacketDistributor.sendToServer(Prone.SetProne(prone))
    }
}
