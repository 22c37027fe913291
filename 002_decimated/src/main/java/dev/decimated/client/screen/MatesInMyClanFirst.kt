/*
 * Puts survivors whose non-null clan equals myClan before all others; other pairs compare equal.
 */
package dev.decimated.client.screen

/** Sorts survivors in [myClan] first. */
class MatesInMyClanFirst(private val myClan: String?) : Comparator<MainMenu.Survivor> {
    override fun compare(a: MainMenu.Survivor, b: MainMenu.Survivor) =
        compareValues(b.clan != null && b.clan == myClan, a.clan != null && a.clan == myClan)
}
