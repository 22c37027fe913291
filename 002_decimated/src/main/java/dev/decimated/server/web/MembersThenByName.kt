/*
 * Breaks the remaining ties alphabetically by name, ignoring case; a missing name compares as the
 * text "null".
 */
package dev.decimated.server.web

class MembersThenByName<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prevCompare = previous.compare(a, b)
        if (prevCompare != 0) return prevCompare

        return compareValues((a as Map<*, *>)["name"].toString().lowercase(), (b as Map<*, *>)["name"].toString().lowercase())
    }
}
