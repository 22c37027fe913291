/*
 * Orders values cast to Places.Place by ascending size.
 */
package dev.decimated.server.game

/** Sorts places by size. */
class PlaceCommandRunInlinedSortedByClosure2<T> : Comparator<T> {
    /**
     * Non-Place arguments throw ClassCastException, and equal sizes compare as zero.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Places.Place).size, (b as Places.Place).size)
}
