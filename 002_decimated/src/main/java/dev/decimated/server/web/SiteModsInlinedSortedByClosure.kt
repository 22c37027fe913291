package dev.decimated.server.web

class SiteModsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map<*, *>)["name"].toString().lowercase(), (b as Map<*, *>)["name"].toString().lowercase())
}
