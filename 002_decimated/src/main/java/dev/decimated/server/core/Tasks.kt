/*
 * Counts server ticks in tick, and repeat and later schedule work against that count. Each call to
 * tick() advances the count, then runs the due repeating tasks, timing each into Profiler under
 * its name. It then removes and runs the due one-off tasks. An exception from any task is logged
 * and does not stop the others.
 */
package dev.decimated.server.core

// The scheduler: repeating tasks plus `later()` for one-off delays, counted in server ticks.
internal object Tasks {

    private val log = Log("Tasks")

    private class Repeating(val name: String, val period: Int, var next: Long, val run: () -> Unit)
    private class Once(val at: Long, val run: () -> Unit)

    private val repeating = ArrayList<Repeating>()
    private val once = ArrayList<Once>()

    var tick: Long = 0
        private set

    fun repeat(name: String, period: Int, delay: Int = period, run: () -> Unit) {
        // Period is at least 1, but delay is not clamped; at tick 100, period 20 first runs at
        // 120, then 140.
        repeating += Repeating(name, period.coerceAtLeast(1), tick + delay, run)
    }

    fun later(delay: Int, run: () -> Unit) {
        // Delay is at least 1, so later(0) called during tick() runs on the next tick.
        once += Once(tick + delay.coerceAtLeast(1), run)
    }

    // Drops every scheduled task.
    fun clear() {
        repeating.clear()
        once.clear()
    }

    fun tick() {
        tick++
        for (task in repeating.toList()) {
            if (tick >= task.next) {
                // Rescheduled from the current tick, so a late task never runs twice to catch up.
                task.next = tick + task.period
                // Each repeating task's run time is recorded under its name.
                val profiled = task.name
                val start = System.nanoTime()
                try {
                    task.run()
                } catch (e: Exception) {
                    log.error("Task ${task.name} failed", e)
                } finally {
                    // Milliseconds, recorded even if the task threw.
                    Profiler.add(profiled, (System.nanoTime() - start) / 1e6)
                }
            }
        }
        if (once.isNotEmpty()) {
            // Due tasks are removed before any runs, so a task calling later() adds safely and its
            // new task waits.
            val due = once.filter { it.at <= tick }
            once.removeAll(due.toSet())
            for (task in due) {
                try {
                    task.run()
                } catch (e: Exception) {
                    log.error("A delayed task failed", e)
                }
            }
        }
    }
}
