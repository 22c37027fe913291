package dev.decimated.client.feature

import kotlin.math.roundToInt

/**
 * Scales the alpha channel of an ARGB colour by [fade], keeping the RGB bits.
 */
internal fun faded(color: Long, fade: Double): Int =
    (((color ushr 24) and 0xFF) * fade).roundToInt() shl 24 or (color.toInt() and 0x00FFFFFF)
