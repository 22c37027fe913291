/*
 * Shared helpers: bounded random draws, player-facing text for names, numbers and biomes, prefix
 * matching of online player names, and a string key naming a block position within a level.
 */
package dev.decimated.server.core

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import java.util.Locale
import kotlin.math.floor
import kotlin.random.Random

object Util {
    /**
     * Both bounds are inclusive, hence max + 1; an empty or inverted range such as (5, 3) returns
     * min without drawing.
     */
    fun randomInt(min: Int, max: Int): Int = if (max <= min) min else Random.nextInt(min, max + 1)

    /**
     * Random.nextDouble is below 1, so 0 or less is never true and 1 or more is always true.
     */
    fun chance(probability: Double): Boolean = Random.nextDouble() < probability

    fun <T> pick(items: List<T>): T? = if (items.isEmpty()) null else items[Random.nextInt(items.size)]

    /** "SOME_NAME" → "Some Name". */
    fun titleCase(name: String): String =
        name.lowercase().split('_', ' ')
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    /** Player-facing amount: "4,168". */
    fun formatNumber(value: Number): String = String.format(Locale.ROOT, "%,d", Math.round(value.toDouble()))

    fun biomeName(id: String): String = titleCase(id.substringAfter(':'))

    /** Server-side biome registry key at the position, or "minecraft:plains" when it has none. */
    fun biomeAt(level: Level, x: Int, y: Int, z: Int): String =
        level.getBiome(BlockPos(x, y, z)).unwrapKey().map { it.location().toString() }
            .orElse("minecraft:plains")

    fun playerNames(prefix: String = ""): List<String> =
        Server.players().map { it.gameProfile.name }
            .filter { it.lowercase().startsWith(prefix.lowercase()) }

    fun blockKey(level: Level, x: Int, y: Int, z: Int): String =
        "${Server.levelName(level)}:$x,$y,$z"

    /**
     * Floors toward negative infinity, so -0.5 gives -1 where toInt alone would give 0.
     */
    fun floorInt(d: Double): Int = floor(d).toInt()
}
