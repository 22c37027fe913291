package dev.decimated.client.gfx

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

object World {
    private val DIRECTIONS = listOf(
        "South", "South West", "West", "North West",
        "North", "North East", "East", "South East",
    )

    /** Rounded number with thousands separators: `12,345`. */
    fun formatNumber(value: Number): String = "%,d".format(Locale.ROOT, Math.rint(value.toDouble()).toLong())

    /** Minecraft day-time (tick 0 = 06:00) as a 12-hour clock, minutes rounded down to tens. */
    fun clock(dayTime: Double): String {
        // 1000 ticks make one hour, with tick 0 at 06:00. Tick 18000 wraps to hour 0, shown as
        // 12:00 AM.
        val hours = ((dayTime / 1000).toInt() + 6) % 24
        // Tick 6500 gives 500 * 60 / 1000 = 30 minutes.
        val minutes = (dayTime % 1000 * 60 / 1000 / 10).toInt() * 10
        val hour12 = if (hours % 12 == 0) 12 else hours % 12
        return "$hour12:${minutes.toString().padStart(2, '0')} ${if (hours < 12) "AM" else "PM"}"
    }

    fun isNight(dayTime: Double): Boolean = dayTime >= 13000 && dayTime < 23000

    /** Current day or night phase: a countdown label, progress through the phase and ticks left. */
    data class Phase(val night: Boolean, val label: String, val progress: Double, val ticksLeft: Double)

    fun phase(dayTime: Double): Phase = if (isNight(dayTime)) {
        val left = 23000 - dayTime
        /**
         * One minute counts as 1200 ticks, rounded up with a floor of 1.
         */
        Phase(true, "Dawn in ${max(1, ceil(left / 1200).toInt())}m", (dayTime - 13000) / 10000, left)
    } else {
        // Day runs from 23000 across midnight to 13000, 14000 ticks in all. At tick 23500, left is
        // 13500 and since is 500.
        val left = (13000 - dayTime + 24000) % 24000
        val since = (dayTime - 23000 + 24000) % 24000
        Phase(false, "Nightfall in ${max(1, ceil(left / 1200).toInt())}m", since / 14000, left)
    }

    /** Yaw degrees (0 = south) as a compass octant. */
    fun facing(yaw: Double): String =
        DIRECTIONS[Math.rint(((yaw % 360 + 360) % 360) / 45).toInt() % 8]
}
