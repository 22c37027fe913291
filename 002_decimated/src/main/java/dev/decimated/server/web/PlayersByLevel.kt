/*
 * Sorts ServerPlayer objects by experience level, highest first, by swapping the compared
 * arguments.
 */
package dev.decimated.server.web

import net.minecraft.server.level.ServerPlayer

class PlayersByLevel<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as ServerPlayer).experienceLevel, (a as ServerPlayer).experienceLevel)
}
