package dev.decimated.client.net

/**
 * An area on the map: a centre point ([x], [z]) in [world] with a [radius].
 */
class Area(
    val id: String = "",
    val name: String = "",
    val kind: String = "",
    val world: String = "",
    val x: Double = 0.0,
    val z: Double = 0.0,
    val radius: Double = 0.0,
)
