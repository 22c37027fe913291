/*
 * Orders values cast to Places.Place by ascending title.
 */
package dev.decimated.server.game

/** Sorts places by title. */
class PlaceCommandRunInlinedSortedByClosure<T> : Comparator<T> {
    /**
     * Any argument that is not a Places.Place throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Places.Place).title, (b as Places.Place).title)
}
