/*
 * Compares two stored items by their slot values, so sorting with it puts them in ascending slot
 * order.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Items

/** Orders stored items by slot. */
class LootChestsContentsInlinedSortedByClosure : Comparator<Items.Stored> {
        override fun compare(a: Items.Stored, b: Items.Stored): Int {
        val aSlot = a.slot
        val bSlot = b.slot
        return compareValues(aSlot, bSlot)
    }
    }
