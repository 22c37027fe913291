package dev.decimated.client.screen

/** Puts the owner first in a roster. */
class AdminPanelScreenClansInlinedSortedByDescendingClosure<T>(private val clan: AdminPanelScreen.Clan) : Comparator<AdminPanelScreen.Member> {
    /**
     * false sorts before true, so swapping the arguments puts the owner first. Everyone else ranks
     * equal.
     */
    override fun compare(a: AdminPanelScreen.Member, b: AdminPanelScreen.Member) = compareValues(b.uuid == clan.owner, a.uuid == clan.owner)
}
