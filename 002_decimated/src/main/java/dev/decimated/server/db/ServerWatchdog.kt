package dev.decimated.server.db

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Ticks Spigot's watchdog, if there is one, so a long-running operation isn't taken for a hang.
 * Looked up reflectively; where the watchdog class is absent, [tick] does nothing, and it never throws.
 */
object ServerWatchdog {
    /**
     * Looked up once. A missing class or method, or a failed lookup, leaves this null.
     */
    private val tick: MethodHandle? = runCatching {
        MethodHandles.publicLookup().findStatic(
            Class.forName("org.spigotmc.WatchdogThread"), "tick", MethodType.methodType(Void.TYPE),
        )
    }.getOrNull()

    fun tick() {
        // Any failure from the call is swallowed, so ticking never throws.
        runCatching { tick?.invoke() }
    }
}
