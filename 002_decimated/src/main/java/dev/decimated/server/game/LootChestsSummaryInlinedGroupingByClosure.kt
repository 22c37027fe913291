/*
 * Presents chests as a Kotlin Grouping keyed by category, so operations such as eachCount can
 * tally chests per category; each sourceIterator call iterates the source again.
 */
package dev.decimated.server.game

import kotlin.collections.Grouping

/** Groups chests by their category. */
class LootChestsSummaryInlinedGroupingByClosure
    (private val source: Iterable<LootChests.Chest>
) : Grouping<LootChests.Chest, String> {
    override fun sourceIterator(): Iterator<LootChests.Chest> {
        return source.iterator()
    }

    override fun keyOf(element: LootChests.Chest): String {
        return element.category
    }
}
