package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Profiler
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import java.util.ArrayDeque
import java.util.Locale

/**
 * An online performance readout: TPS, MSPT, memory, and the heaviest measured
 * subsystems.
 *
 * TPS is computed from how many ticks completed over a recent window of wall
 * time, capped at 20, by sampling the tick counter once a second. MSPT is the
 * vanilla server's own rolling tick-time average. Per-subsystem cost comes from
 * [Profiler].
 */
object Performance {
    /** Tick interval for the sampling task, i.e. one sample per second. */
    private const val SAMPLE_TICKS = 20

    /** The shortest window, in nanoseconds, used to compare two samples -- ten seconds. */
    private const val MIN_WINDOW_NANOS = 10_000_000_000L

    /** Keep enough one-second samples to compute a 30-second TPS window. */
    private const val MAX_SAMPLES = 31

    /** Only the top few measured costs are printed. */
    private const val TOP_COSTS_SHOWN = 3

    private const val BYTES_PER_MB = 1_048_576L

    /** A single (tick, nanoTime) observation of the vanilla tick counter. */
    private data class Sample(val tick: Int, val atNanos: Long)

    /**
     * Oldest sample first. Holds at most MAX_SAMPLES, so about 30 seconds of history.
     */
    private val samples = ArrayDeque<Sample>()
    /**
     * Reset by each report so per-tick costs cover the same ticks as the profiler's totals.
     */
    private var startedTick = 0

    /** Starts the once-a-second sampling task and the periodic report task. */
    fun start() {
        // Clearing first keeps a restart from mixing in samples from an earlier run.
        samples.clear()
        val now = System.nanoTime()
        startedTick = Server.mc.tickCount
        // The seed sample lets a window span from start time before the first timed sample
        // arrives.
        samples.addLast(Sample(startedTick, now))
        Tasks.repeat("Performance samples", SAMPLE_TICKS) {
            samples.addLast(Sample(Server.mc.tickCount, System.nanoTime()))
            while (samples.size > MAX_SAMPLES) samples.removeFirst()
        }
        // Also log the report every 5 minutes.
        Tasks.repeat("Performance report", 20 * 60 * 5) {
            for (line in report()) Log("Performance").info(Text.plain(line))
            Profiler.take()   // the report above only peeked
            // Reset together with Profiler.take, so the next report divides fresh totals by fresh
            // ticks.
            startedTick = Server.mc.tickCount
        }
        Log("Performance").info("Performance sampling started")
    }

    /** The current TPS, or null while fewer than [MIN_WINDOW_NANOS] of
     *  samples have been gathered. */
    fun tps(): Double? {
        val now = System.nanoTime()
        // Oldest kept sample that is at least MIN_WINDOW_NANOS old.
        val base = samples.firstOrNull { now - it.atNanos >= MIN_WINDOW_NANOS } ?: return null
        val elapsed = (now - base.atNanos) / 1_000_000_000.0
        if (elapsed <= 0.0) return null
        // For example, 590 ticks over 30 s gives 19.67. Bursts above 20 ticks per second are
        // capped at 20.
        return minOf(20.0, (Server.mc.tickCount - base.tick) / elapsed)
    }

    /** The tick cost in milliseconds (the vanilla rolling average). */
    fun mspt(): Double = Server.mc.averageTickTimeNanos / 1_000_000.0

    /** The multi-line performance report. */
    fun report(): List<String> {
        val server = Server.mc
        val now = System.nanoTime()
        val current = Sample(server.tickCount, now)
        val base = samples.firstOrNull { now - it.atNanos >= MIN_WINDOW_NANOS }
        val tpsValue: Double?
        if (base == null) tpsValue = null
        else {
            val elapsed = (now - base.atNanos) / 1_000_000_000.0
            // Same calculation as tps(), but against the tick count read at the top of the report.
            tpsValue = if (elapsed <= 0.0) null else minOf(20.0, (current.tick - base.tick) / elapsed)
        }
        val tpsText = when {
            tpsValue == null -> "&7sampling"
            // 19.5 and up reads good, 18 and up reads fair, and anything lower reads poor.
            tpsValue >= 19.5 -> "&a" + "%.1f".format(Locale.ROOT, tpsValue)
            tpsValue >= 18.0 -> "&e" + "%.1f".format(Locale.ROOT, tpsValue)
            else             -> "&c" + "%.1f".format(Locale.ROOT, tpsValue)
        }
        val runtime = Runtime.getRuntime()
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB
        val maxMb = runtime.maxMemory() / BYTES_PER_MB

        // At least 1 avoids dividing by zero right after a reset.
        val tickCount = maxOf(server.tickCount - startedTick, 1)
        val costs = Profiler.peek()
        // For example, a total of 500 over 250 ticks prints 2.00.
        val topCosts = costs.take(TOP_COSTS_SHOWN).joinToString(", ") { (label, total) ->
            "$label ${"%.2f".format(Locale.ROOT, total.toDouble() / tickCount)}"
        }
        val trackedTotalMs = costs.sumOf { it.second.toDouble() } / tickCount
        val entities = server.allLevels.sumOf { it.allEntities.count() }

        return listOf(
            "&6&lServer performance" + if (base == null) " &7(TPS sampling for 10s)" else " &7(last ${(now - (base?.atNanos ?: now)).let { (it / 1_000_000_000).toInt() }}s)",
            "&7TPS: $tpsText  &7MSPT: &f${"%.1f".format(Locale.ROOT, server.averageTickTimeNanos / 1_000_000.0)}",
            "&7Memory: &f${usedMb}/${maxMb}MB  &7Players: &f${server.playerList.players.size}" +
                "  &7Zombies: &f${ZombieSpeed.zombieCount}" +
                "  &7Entities: &f" + entities,
            "&7Tracked tasks/listeners: &f${"%.2f".format(Locale.ROOT, trackedTotalMs)}ms/tick" +
                if (topCosts.isNotEmpty()) " &8($topCosts)" else ""
        )
    }
}
