/*
 * Breaks ties left by the previous comparator by putting the higher level first; level must be a
 * Long.
 */
package dev.decimated.server.web

class MembersThenByLevel<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val prevCompare = previous.compare(a, b)
        if (prevCompare != 0) return prevCompare

        return compareValues((b as Map<*, *>)["level"] as Long, (a as Map<*, *>)["level"] as Long)
    }
}
