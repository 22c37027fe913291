/*
 * Adapts chests to a Kotlin Grouping keyed by each chest's type string, so eachCount or fold can
 * tally chests per type.
 */
package dev.decimated.client.screen

/** Groups chests by type. */
class AdminPanelScreenChestsLambdaInlinedGroupingByClosure85x1(private val source: Iterable<AdminPanelScreen.Chest>) : Grouping<AdminPanelScreen.Chest, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: AdminPanelScreen.Chest) = element.type
}
