package dev.decimated.script

import com.caoccao.javet.enums.V8AwaitMode
import com.caoccao.javet.interop.NodeRuntime
import com.caoccao.javet.interop.V8Host
import com.caoccao.javet.interop.converters.JavetProxyConverter
import com.caoccao.javet.node.modules.NodeModuleModule
import com.caoccao.javet.values.V8Value
import com.caoccao.javet.values.primitive.V8ValueBoolean
import com.caoccao.javet.values.reference.V8ValueFunction
import com.google.gson.Gson
import dev.decimated.Decimated.Companion.LOG
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import net.neoforged.fml.loading.FMLPaths

/**
 * One Node.js runtime with its own event listeners.
 *
 * Tasks that may come from other threads are queued with [later] and run
 * during [pump].
 */
class ScriptRuntime(name: String, requireRoot: File?) : AutoCloseable {

    /**
     * Every instance creates a separate Node runtime, with its own globals and event loop.
     */
    val runtime: NodeRuntime = V8Host.getNodeInstance().createV8Runtime()
    private val listeners = HashMap<String, MutableList<Listener>>()
    private val queue = ConcurrentLinkedQueue<() -> Unit>()
    private val label = name

    @Volatile
    var closed = false
        private set

    private class Listener(val function: V8ValueFunction) {
        /**
         * Counts failures in a row. Any successful call puts it back to 0.
         */
        var errors = 0
    }

    init {
        // The proxy converter lets scripts work with Java objects directly.
        runtime.setConverter(JavetProxyConverter())
        // Lets require() find modules under the given root.
        if (requireRoot != null) {
            runtime.getNodeModule(NodeModuleModule::class.java).setRequireRootDirectory(requireRoot)
        }
        keepWorkingDirectory()
    }

    /** Puts the working directory back to the game directory after scripts may have changed it. */
    private fun keepWorkingDirectory() {
        val dir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().toString()
        try {
            // Gson quotes and escapes the path, so Windows backslashes and quotes stay a valid JS
            // string literal.
            runtime.getExecutor("process.chdir(${Gson().toJson(dir)})").executeVoid()
        } catch (t: Throwable) {
            LOG.warn("[Decimated] Couldn't put the working directory back to {}: {}", dir, t.message)
        }
    }

    operator fun set(name: String, value: Any) {
        runtime.globalObject.set(name, value)
    }

    fun run(code: String, resourceName: String) {
        // The finally block restores the working directory even when the script throws.
        try {
            runtime.getExecutor(code).setResourceName(resourceName).executeVoid()
        } finally {
            keepWorkingDirectory()
        }
    }

    fun runFile(file: File) {
        try {
            runtime.getExecutor(file).executeVoid()
        } finally {
            keepWorkingDirectory()
        }
    }

    fun on(event: String, function: V8ValueFunction) {
        // Keeps its own clone of the function. This class closes the clone when the listener is
        // dropped or the runtime closes.
        listeners.getOrPut(event) { ArrayList() } += Listener(function.toClone() as V8ValueFunction)
    }

    fun has(event: String) = listeners[event]?.isNotEmpty() ?: false

    /**
     * The true only fits dispatch's call type. emit reports nothing.
     */
    fun emit(event: String, vararg args: Any?) = dispatch(event, args) { it.callVoid(null, *args); true }

    /** Returns whether any listener returned `true`. */
    fun emitCancellable(event: String, vararg args: Any?): Boolean {
        var cancelled = false
        // Every listener still runs after one returns true. Any single true cancels.
        dispatch(event, args) { function ->
            function.call<V8Value>(null, *args).use { answer ->
                if (answer is V8ValueBoolean && answer.value) cancelled = true
            }
            true
        }
        return cancelled
    }

    /**
     * One listener failing doesn't cost the others their turn. The first few
     * errors in a row are logged, and a listener failing [MAX_ERRORS] times
     * in a row is dropped.
     */
    private inline fun dispatch(event: String, args: Array<out Any?>, call: (V8ValueFunction) -> Boolean) {
        if (closed) return
        val list = listeners[event] ?: return
        // Walk backwards so dropping a broken one can't skip the next.
        for (i in list.indices.reversed()) {
            val listener = list[i]
            try {
                call(listener.function)
                listener.errors = 0
            } catch (t: Throwable) {
                listener.errors++
                if (listener.errors <= 3) LOG.warn("[Decimated] {} script error in \"{}\": {}", label, event, t.message)
                if (listener.errors >= MAX_ERRORS) {
                    LOG.error("[Decimated] Dropped a \"{}\" listener after {} errors in a row", event, MAX_ERRORS)
                    runCatching { listener.function.close() }
                    list.removeAt(i)
                }
            }
        }
    }

    /** Run on the runtime later, during [pump]. Usable from any thread. */
    fun later(task: () -> Unit) {
        // Tasks handed over after close are discarded.
        if (!closed) queue.add(task)
    }

    /**
     * Runs the deferred tasks, then lets the runtime's own timers and
     * promises run.
     */
    fun pump() {
        if (closed) return
        // Tasks queued by a running task are also run in this same pump, since polling continues
        // until the queue is empty.
        while (true) {
            val task = queue.poll() ?: break
            try {
                task()
            } catch (t: Throwable) {
                LOG.warn("[Decimated] {} script callback failed: {}", label, t.message)
            }
        }
        // Runs whatever the event loop has pending without waiting for more.
        try {
            runtime.await(V8AwaitMode.RunNoWait)
        } catch (t: Throwable) {
            LOG.warn("[Decimated] {} script event loop error: {}", label, t.message)
        }
    }

    override fun close() {
        if (closed) return
        // Listeners get their "unload" event while the runtime is still intact.
        emit("unload")
        closed = true
        // Deferred tasks that never ran are discarded.
        queue.clear()
        listeners.values.forEach { list -> list.forEach { runCatching { it.function.close() } } }
        listeners.clear()
        runCatching { runtime.close() }.onFailure {
            LOG.warn("[Decimated] Couldn't close the {} scripts cleanly: {}", label, it.message)
        }
    }

    companion object {
        private const val MAX_ERRORS = 20
    }
}
