/*
 * Immutable settings for periodic lag clearing, with data-class equality and copy().
 */
package dev.decimated.server

data class ClearLagConfig(
    val enabled: Boolean,
    val intervalMinutes: Int,
    val warnSeconds: List<Int>,
    val groundItems: Boolean,
    val stuckArrows: Boolean,
    val maxZombiesPerChunk: Int,
)
