package dev.decimated.server.core

import net.minecraft.world.level.Level
import kotlin.math.ceil

/** Minecraft's day clock, which starts every new world at six in the morning on day one. */
object Time {
    const val TICKS_PER_DAY = 24000L

    /** Start of the night, in ticks of day time. */
    const val NIGHT_START = 13000L

    const val NIGHT_END = 23000L

    /** Durations in ticks, at 20 ticks per second. */
    fun seconds(count: Double): Int = Math.round(count * 20).toInt()

    fun seconds(count: Int): Int = count * 20

    fun minutes(count: Int): Int = count * 1200

    /**
     * Half-open range: tick 12999 is day, 13000 through 22999 are night, and 23000 is day again.
     */
    fun isNight(time: Long): Boolean = time in NIGHT_START..<NIGHT_END

    /** The in-world clock: a 0..24000 tick count since dawn. */
    fun dayTime(level: Level = Server.overworld): Long = Math.floorMod(level.getDayTime(), TICKS_PER_DAY)

    /** 1-based in-world day count, so a fresh world reads day 1. */
    fun day(level: Level = Server.overworld): Long = Math.floorDiv(level.getDayTime(), TICKS_PER_DAY) + 1

    fun clock(time: Long): String {
        // Tick 0 is 6:00 AM; minutes are shown rounded down to a multiple of ten.
        val ticks = Math.floorMod(time, TICKS_PER_DAY)
        // Tick 0 maps to hour 6. For example, tick 18000 gives (18 + 6) % 24 = 0, shown as 12 AM.
        val hour24 = (ticks / 1000 + 6) % 24
        // For example, tick 1750 gives 750 * 60 / 1000 = 45, rounded down to 40, so "7:40 AM".
        val minutes = ticks % 1000 * 60 / 1000 / 10 * 10
        return "${if (hour24 % 12 == 0L) 12 else hour24 % 12}:${minutes.toString().padStart(2, '0')} ${if (hour24 < 12) "AM" else "PM"}"
    }

    /**
     * Ordered largest first, and formatDuration depends on that order. Weeks are parsed but never
     * printed.
     */
    private val UNIT_MS =
        linkedMapOf('d' to 86_400_000L, 'h' to 3_600_000L, 'm' to 60_000L, 's' to 1_000L)
    private val UNITS_PARSE =
        mapOf('s' to 1_000L, 'm' to 60_000L, 'h' to 3_600_000L, 'd' to 86_400_000L, 'w' to 604_800_000L)

    /** "10m" / "7d12h" → milliseconds; null when the text isn't a duration. */
    fun parseDuration(text: String): Long? {
        val compact = text.trim().lowercase()
        // The whole string must be number-unit pairs, so inner spaces fail. A digit run too long
        // for a Long throws instead of returning null.
        if (!compact.matches(Regex("""(\d+[smhdw])+"""))) return null
        return Regex("""(\d+)([smhdw])""").findAll(compact)
            .sumOf { it.groupValues[1].toLong() * UNITS_PARSE.getValue(it.groupValues[2][0]) }
    }

    /** "7d 3h" from milliseconds — largest units first, down to whole seconds, never less than 1s. */
    fun formatDuration(ms: Long): String {
        // Rounds up to whole seconds with a minimum of 1s: 1500 gives "2s", and 0 or a negative
        // value gives "1s".
        var remaining = kotlin.math.max(ceil(ms / 1000.0).toLong(), 1) * 1000
        val parts = ArrayList<String>()
        for ((unit, size) in UNIT_MS) {
            val whole = remaining / size
            if (whole > 0) parts.add("$whole$unit")
            remaining -= whole * size
        }
        return parts.joinToString(" ")
    }

}
