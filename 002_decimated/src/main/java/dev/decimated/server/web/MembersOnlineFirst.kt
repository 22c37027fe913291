/*
 * Sorts member maps so entries with online true come first.
 */
package dev.decimated.server.web

class MembersOnlineFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Map<*, *>)["online"] as Boolean, (a as Map<*, *>)["online"] as Boolean)
}
