package dev.decimated.server.core

import net.neoforged.bus.api.Event
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.common.NeoForge

// Gameplay listeners on the NeoForge bus. They only run while the game is running (between
// Game.start and Game.stop); each one's failures are logged and its time goes to the Profiler.
object Events {

    private val log = Log("Events")

    /**
     * Read by listeners on whatever thread posts the event.
     */
    @Volatile
    var running: Boolean = false

    fun <T : Event> on(
        type: Class<T>,
        priority: EventPriority = EventPriority.NORMAL,
        receiveCancelled: Boolean = false,
        handler: (T) -> Unit,
    ) {
        // For example, a nested class Foo$Bar is profiled as "Event Foo.Bar", with one total per
        // event class.
        val label = "Event " + type.name.substringAfterLast('.').replace('$', '.')
        NeoForge.EVENT_BUS.addListener(priority, receiveCancelled, type) { event ->
            if (!running) return@addListener
            val start = System.nanoTime()
            try {
                handler(event)
            } catch (e: Exception) {
                log.error("A listener for $label failed", e)
            } finally {
                // This runs in finally, so a failing handler's time is counted too. Nanoseconds
                // divided by 1e6 give milliseconds.
                Profiler.add(label, (System.nanoTime() - start) / 1e6)
            }
        }
    }

    inline fun <reified T : Event> on(
        priority: EventPriority = EventPriority.NORMAL,
        receiveCancelled: Boolean = false,
        noinline handler: (T) -> Unit,
    ) = on(T::class.java, priority, receiveCancelled, handler)
}
