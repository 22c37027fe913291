package dev.decimated.client.gfx

/** Shared ARGB color helpers. */

/** Pack 8-bit channels to 0xAARRGGBB. */
internal fun argb(a: Int, r: Int, g: Int, b: Int): Int =
    (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

/** Same color with alpha scaled by [alpha] (0..1). */
internal fun withAlpha(color: Number, alpha: Double): Int {
    val c = color.toLong().toInt()
    val a = ((c ushr 24) * alpha.coerceIn(0.0, 1.0)).toInt()
    return (a shl 24) or (c and 0xFFFFFF)
}

private fun lerpChannel(from: Int, to: Int, k: Float, shift: Int): Int {
    val f = (from ushr shift) and 0xFF
    val t = (to ushr shift) and 0xFF
    return (f + (t - f) * k).toInt()
}

/** Blend two ARGB colors. */
internal fun lerpColor(from: Int, to: Int, t: Float): Int {
    val k = t.coerceIn(0f, 1f)
    return (lerpChannel(from, to, k, 24) shl 24) or
        (lerpChannel(from, to, k, 16) shl 16) or
        (lerpChannel(from, to, k, 8) shl 8) or
        lerpChannel(from, to, k, 0)
}
