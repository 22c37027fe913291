/*
 * Sorts maps alphabetically by the text of their name entry, ignoring case.
 */
package dev.decimated.server.web

class ModsByName<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map<*, *>)["name"].toString().lowercase(), (b as Map<*, *>)["name"].toString().lowercase())
}
