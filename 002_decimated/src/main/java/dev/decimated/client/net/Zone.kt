/*
 * Plain data for a named zone in a world: a shape string, a centre x/z with radius, and min/max
 * x/z bounds, all defaulting to empty or zero.
 */
package dev.decimated.client.net

class Zone(
    val name: String = "",
    val world: String = "",
    val shape: String = "circle",
    val x: Double = 0.0, val z: Double = 0.0, val radius: Double = 0.0,
    val minX: Double = 0.0, val minZ: Double = 0.0, val maxX: Double = 0.0, val maxZ: Double = 0.0,
)
