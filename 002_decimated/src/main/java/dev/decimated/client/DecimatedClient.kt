/*
 * Wires the client side of the mod when the loader constructs it: subsystems register first, then
 * listeners are attached to the mod bus for setup, key mappings and two HUD layers, and to the
 * game bus for ticks, fog, tooltips, screens, input, chat and connection events. Most game-bus
 * listeners forward to ClientEvents, and a listener cancels the event when the matching
 * ClientEvents call returns true. Screens are swapped in two places: the Opening listener picks
 * the replacement as a screen opens, and tick() re-checks the open menu every tick against
 * UpdatingScreen readiness.
 */
package dev.decimated.client

import com.mojang.blaze3d.platform.InputConstants

import dev.decimated.client.corpse.CorpseClient
import dev.decimated.client.feature.Admin
import dev.decimated.client.gear.ArmorModels
import dev.decimated.client.gear.GearClient
import dev.decimated.client.gear.GogglesView
import dev.decimated.client.gfx.Capes
import dev.decimated.client.gfx.Fog
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.LoadingLook
import dev.decimated.client.gfx.MapCache
import dev.decimated.client.gfx.MenuMusic
import dev.decimated.client.net.Link
import dev.decimated.client.npc.NpcSkins
import dev.decimated.client.screen.DecimatedScreen
import dev.decimated.client.screen.MainMenu
import dev.decimated.client.screen.PauseMenu
import dev.decimated.client.screen.UpdatingScreen
import dev.decimated.client.soldier.SoldierRenderer
import dev.decimated.client.update.BuiltInPacks

import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.common.Mod
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent
import net.neoforged.neoforge.client.event.ScreenEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import net.neoforged.neoforge.client.settings.KeyConflictContext
import net.neoforged.neoforge.client.settings.KeyModifier
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent

/**
 * Client entry point: registers the client features, the HUD layers, the key mappings and
 * the game event listeners that feed ClientEvents.
 */
@Mod("decimated", dist = [Dist.CLIENT])
class DecimatedClient(modBus: IEventBus) {
    init {
        // Install first so the log tap sees everything the client logs from here on.
        LogBuffer.install()
        Features.register()
        GearClient.register(modBus)
        GogglesView.register()
        SoldierRenderer.register(modBus)
        CorpseClient.register(modBus)
        NpcSkins.register(modBus)
        ArmorModels.register(modBus)
        ProneClient.register(modBus)
        ZoomClient.register(modBus)
        FirstPersonBody.register()
        Region.register()
        BuiltInPacks.register(modBus)
        // Setup work runs in this handler, but the early-window styling is queued on the client's
        // executor instead of being called inline.
        modBus.addListener(FMLClientSetupEvent::class.java) {
            Startup.start()
            OldMod.remove()
            Client.mc.execute { LoadingLook.darkEarlyWindow() }
        }

        // Registering ADMIN and MAP here lets tick() drain their presses with consumeClick.
        modBus.addListener(RegisterKeyMappingsEvent::class.java) {
            it.register(ADMIN)
            it.register(MAP)
        }

        // One layer draws above every other HUD layer and one below them all, forwarding to
        // ClientEvents.render and renderUnder with the partial tick.
        modBus.addListener(RegisterGuiLayersEvent::class.java) { event ->
            event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("decimated", "hud")) { graphics, delta ->
                ClientEvents.render(graphics, delta.getGameTimeDeltaPartialTick(false))
            }
            event.registerBelowAll(ResourceLocation.fromNamespaceAndPath("decimated", "hud_under")) { graphics, delta ->
                ClientEvents.renderUnder(graphics, delta.getGameTimeDeltaPartialTick(false))
            }
        }

        NeoForge.EVENT_BUS.run {
            addListener(ClientTickEvent.Post::class.java) { tick() }
            addListener(ViewportEvent.RenderFog::class.java, Fog::onRenderFog)
            addListener(ViewportEvent.ComputeFogColor::class.java, Fog::onFogColor)
            addListener(ItemTooltipEvent::class.java, ClientEvents::tooltip)
            // Any HUD layer whose name Hud reports as hidden is cancelled before it draws,
            // including vanilla layers.
            addListener(RenderGuiLayerEvent.Pre::class.java) { if (Hud.isHidden(it.name)) it.setCanceled(true) }
            addListener(ScreenEvent.Opening::class.java) { event ->
                // Until the updating screen reports ready, the title menu is replaced by it;
                // once ready, the vanilla title and pause screens are swapped for our own.
                val next = event.newScreen
                // For example, a TitleScreen or MainMenu opening before readiness becomes
                // UpdatingScreen; once ready, a TitleScreen becomes MainMenu and a MainMenu stays
                // as it is.
                if ((next is TitleScreen || next is MainMenu) && !UpdatingScreen.ready()) {
                    event.newScreen = UpdatingScreen()
                } else if (next is TitleScreen) {
                    event.newScreen = MainMenu()
                } else if (next is PauseScreen && next.showsPauseMenu()) {
                    // A pause screen opened without its menu keeps the vanilla screen.
                    event.newScreen = PauseMenu()
                }
                // Features see the screen after replacement; a null newScreen, meaning no screen,
                // is not reported.
                event.newScreen?.let { ClientEvents.screenOpen(it) }
            }
            addListener(ScreenEvent.Closing::class.java) { ClientEvents.screenClosed(it.screen) }
            addListener(ScreenEvent.Render.Post::class.java) {
                // Draw, press, scroll and key forwarding all skip DecimatedScreen instances, so
                // features only hook screens of other types.
                if (it.screen !is DecimatedScreen)
                    ClientEvents.screenDraw(it.guiGraphics, it.screen, it.mouseX, it.mouseY, it.partialTick)
            }
            // A feature claiming the click cancels the event, so the screen beneath does not get it.
            addListener(ScreenEvent.MouseButtonPressed.Pre::class.java) {
                if (it.screen !is DecimatedScreen && ClientEvents.screenPress(it.screen, it.mouseX, it.mouseY, it.button))
                    it.isCanceled = true
            }
            addListener(ScreenEvent.MouseScrolled.Pre::class.java) {
                if (it.screen !is DecimatedScreen && ClientEvents.screenScroll(it.screen, it.mouseX, it.mouseY, it.scrollDeltaY))
                    it.isCanceled = true
            }
            addListener(ScreenEvent.KeyPressed.Pre::class.java) {
                if (it.screen !is DecimatedScreen && ClientEvents.screenKey(it.screen, it.keyCode, it.modifiers))
                    it.isCanceled = true
            }
            addListener(InputEvent.Key::class.java) {
                // Keys are forwarded whether or not a screen is open, and the Boolean result does
                // not cancel anything here.
                ClientEvents.key(it.key, it.scanCode, it.action, it.modifiers)
            }
            // Outside screens, cancel only when a feature claims the button, so unclaimed input keeps
            // flowing to vanilla.
            addListener(InputEvent.MouseButton.Pre::class.java) {
                // Only with no screen open, so screen clicks go through the MouseButtonPressed
                // listener instead.
                if (Client.mc.screen == null && ClientEvents.mouse(it.button, it.action, it.modifiers)) it.isCanceled = true
            }
            // feed the mouse-wheel HUD scroll
            addListener(InputEvent.MouseScrollingEvent::class.java) {
                if (Client.mc.screen == null && ClientEvents.scroll(it.scrollDeltaY)) it.isCanceled = true
            }
            // A feature returning true suppresses the chat or action-bar line.
            addListener(ClientChatReceivedEvent::class.java) {
                // The action-bar flag is true only for system messages shown as an overlay; player
                // chat always passes false.
                if (ClientEvents.chat(it.message.string, it is ClientChatReceivedEvent.System && it.isOverlay))
                    it.isCanceled = true
            }
            // Fires when the local player object is recreated, which features receive as respawn.
            addListener(ClientPlayerNetworkEvent.Clone::class.java) { ClientEvents.respawn() }
            // kick off the link the moment the game client is logged in
            addListener(ClientPlayerNetworkEvent.LoggingIn::class.java) {
                // The link connects before features get join, then the update checks run.
                Link.connect()
                ClientEvents.join()
                Startup.checkForUpdates()
                Startup.announceModUpdate()
            }
            // Teardown runs the other way round: features get leave while the link is still up,
            // then it disconnects and cached capes are dropped.
            addListener(ClientPlayerNetworkEvent.LoggingOut::class.java) {
                ClientEvents.leave()
                Link.disconnect()
                Capes.clear()
            }
        }
    }

    private fun tick() {
        // Both loops drain every queued press, so two presses of the admin key within one tick
        // toggle Admin twice and end where they started.
        while (ADMIN.consumeClick())
            Admin.toggle()
        while (MAP.consumeClick())
            // The map key is not handled here; it becomes the named event "map:key" for any
            // feature listening.
            ClientEvents.event("map:key")
        MapCache.tick()

        val mc = Client.mc
        // Readiness is read once per tick and shared by MenuMusic and the screen checks below.
        val ready = UpdatingScreen.ready()
        MenuMusic.tick(ready)
        // Outside a world, keep the menu screen in step with readiness.
        if (mc.level == null) {
            val screen = mc.screen
            // Example: UpdatingScreen open and ready now true gives MainMenu; MainMenu open and
            // ready false gives UpdatingScreen again. This swaps a menu that is already open,
            // which the Opening listener alone would not do.
            if (screen is UpdatingScreen && ready) {
                mc.setScreen(MainMenu())
            } else if (!ready && (screen is TitleScreen || screen is MainMenu)) {
                mc.setScreen(UpdatingScreen())
            } else if (screen is TitleScreen) {
                // A TitleScreen still open while ready is replaced with MainMenu, the same rule
                // the Opening listener applies.
                mc.setScreen(MainMenu())
            }
        }
        // Features tick last, after the screen swaps above.
        ClientEvents.tick()
    }

    /**
     * The two mappings are shared between registration in init and click draining in tick.
     */
    companion object {
        // admin toggle, default Ctrl+T
        val ADMIN: KeyMapping = KeyMapping(
            "key.decimated.admin",
            KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_T,
            "key.categories.decimated"
        )
        // map key, default M
        val MAP: KeyMapping = KeyMapping(
            "key.decimated.map",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_M,
            "key.categories.decimated"
        )
    }
}
