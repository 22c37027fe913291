package dev.decimated.server

import dev.decimated.Decimated
import dev.decimated.region.RegionNetwork
import dev.decimated.script.ScriptRuntime
import dev.decimated.server.core.Events
import dev.decimated.server.core.GameCommands
import dev.decimated.server.core.Log
import dev.decimated.server.core.Perms
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.db.Db
import dev.decimated.server.db.ServerWatchdog
import dev.decimated.server.game.Game
import dev.decimated.server.web.Web
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.server.level.ServerPlayer
import net.neoforged.bus.api.Event
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.ICancellableEvent
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.ServerChatEvent
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent
import net.neoforged.neoforge.event.server.ServerStartedEvent
import net.neoforged.neoforge.event.server.ServerStoppingEvent
import net.neoforged.neoforge.event.tick.ServerTickEvent
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent

/**
 * The server-side half of the mod: hooks the NeoForge bus and forwards server events to
 * the scripts.
 */
object ServerSide {
    /**
     * Set in register(). A listenTo call before that throws UninitializedPropertyAccessException.
     */
    private lateinit var bus: IEventBus

    /**
     * Event class names already attached to the NeoForge bus by [listenTo], so each class
     * is hooked only once.
     */
    private val classListeners = ConcurrentHashMap.newKeySet<String>()

    /** The config loaded for the current server process, refreshed on server start. */
    @Volatile
    var current: ServerConfig? = null
        private set

    fun register(bus: IEventBus) {
        this.bus = bus
        Game.registerCommands()

        bus.addListener(PermissionGatherEvent.Nodes::class.java) { Perms.gather(it) }
        bus.addListener(RegisterCommandsEvent::class.java) {
            ScriptCommands.register(it.dispatcher)
            // Decimated's own gameplay commands — dedicated servers only.
            if (FMLEnvironment.dist.isDedicatedServer) GameCommands.register(it.dispatcher)
        }

        // Config, database, web and scripts only start on a dedicated server.
        bus.addListener(ServerStartedEvent::class.java) { ev ->
            if (!ev.server.isDedicatedServer) return@addListener
            // Order matters here. The database connects before the game, web and scripts start,
            // and a failed connect doesn't stop them starting.
            Server.mc = ev.server
            val config = ServerConfig.load()
            current = config
            Log.debug = config.debug
            if (Db.connect(config.database)) Decimated.LOG.info("[Decimated] Database ready")
            Game.start(config)
            Web.start(config)
            // Started last, so the entry file and the load event run after the config, database
            // and game are set up.
            ServerScripts.start(ev.server, config)
        }
        bus.addListener(ServerTickEvent.Post::class.java) {
            if (!Events.running) return@addListener
            Tasks.tick()
            ServerScripts.tick()
        }
        bus.addListener(ServerStoppingEvent::class.java) {
            if (!it.server.isDedicatedServer) return@addListener
            // Pet the watchdog between each shutdown step.
            val watchdog = ServerWatchdog
            Web.stop(); watchdog.tick()
            Game.stop(); watchdog.tick()
            // Scripts stop before Db.close, so the runtime holding ScriptDatabase is gone before
            // its database is.
            ServerScripts.stop(); watchdog.tick()
            Db.close(); watchdog.tick()
        }
        // Tell the joining client which region it is on, then let the scripts know.
        bus.addListener(PlayerEvent.PlayerLoggedInEvent::class.java) { ev ->
            val cfg = current
            val player = ev.entity as? ServerPlayer
            if (cfg != null && player != null) {
                PacketDistributor.sendToPlayer(player, RegionNetwork.RegionInfo(cfg.region, cfg.publicUrl, cfg.joinAddress))
            }
            emit("playerJoin", ev.entity)
        }
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent::class.java) { emit("playerLeave", it.entity) }
        bus.addListener(PlayerEvent.PlayerRespawnEvent::class.java) { emit("respawn", it.entity) }
        bus.addListener(LivingDeathEvent::class.java) { emit("death", it.entity, it.source) }
        bus.addListener(ServerChatEvent::class.java) { if (cancel("chat", it.player, it.rawText)) it.setCanceled(true) }
        bus.addListener(BlockEvent.BreakEvent::class.java) { if (cancel("blockBreak", it.player, it.pos, it.state)) it.setCanceled(true) }
        bus.addListener(PlayerInteractEvent.RightClickBlock::class.java) { if (cancel("useBlock", it.entity, it.pos, it.hand)) it.setCanceled(true) }
    }

    /** Call each script handler registered for [event], with [args]. No-op with no runtime up. */
    private fun emit(event: String, vararg args: Any?) {
        val rt = ServerScripts.runtime ?: return
        if (rt.has(event)) rt.emit(event, *args)
    }

    /** As [emit], but true if a handler cancelled the event. */
    private fun cancel(event: String, vararg args: Any?): Boolean {
        val rt = ServerScripts.runtime ?: return false
        // Short-circuits, so an event nobody handles is never dispatched and counts as not
        // cancelled.
        return rt.has(event) && rt.emitCancellable(event, *args)
    }

    /**
     * Start forwarding instances of the event class named [className] to script handlers
     * registered under that same name. Idempotent.
     *
     * Cancellable events are cancelled when a handler cancels them.
     */
    fun listenTo(className: String) {
        // Claiming the name first means concurrent calls attach at most one listener. A name whose
        // class isn't found is released so it can be retried.
        if (!classListeners.add(className)) return
        val cls = try {
            // Initializes the class with the mod's own class loader, so event classes it can see
            // resolve.
            Class.forName(className, true, Decimated::class.java.classLoader)
        } catch (_: ClassNotFoundException) {
            classListeners.remove(className)
            throw IllegalArgumentException("No event class $className")
        }
        if (!Event::class.java.isAssignableFrom(cls)) {
            throw IllegalArgumentException("$className isn't a NeoForge event")
        }
        @Suppress("UNCHECKED_CAST")
        val type = cls as Class<Event>
        // With receiveCanceled false, events another listener already cancelled never reach the
        // scripts. The listener stays attached for the bus's lifetime, across script reloads.
        bus.addListener(EventPriority.NORMAL, false, type) { event ->
            if (cancel(className, event) && event is ICancellableEvent) event.setCanceled(true)
        }
    }
}
