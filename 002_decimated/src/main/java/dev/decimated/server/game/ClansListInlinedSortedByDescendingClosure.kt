/*
 * Orders clans by member count, with the largest clans first.
 */
package dev.decimated.server.game

class ClansListInlinedSortedByDescendingClosure : Comparator<Clans.Clan> {
    override fun compare(a: Clans.Clan, b: Clans.Clan): Int {
        return compareValues(b.members.size, a.members.size)
    }
}
