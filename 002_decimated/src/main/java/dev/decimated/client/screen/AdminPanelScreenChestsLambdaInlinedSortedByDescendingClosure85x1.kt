/*
 * Compares map entries by Int value with the arguments swapped, so sorting puts a count of 5
 * before 2.
 */
package dev.decimated.client.screen

/** Orders chest types most-numerous first. */
class AdminPanelScreenChestsLambdaInlinedSortedByDescendingClosure85x1<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>) = compareValues(b.value, a.value)
}
