package dev.decimated.client.screen

/** Falls back to online-first ordering when the previous comparator ties. */
class MatesThenOnline(private val previous: Comparator<MainMenu.Survivor>) : Comparator<MainMenu.Survivor> {
    override fun compare(a: MainMenu.Survivor, b: MainMenu.Survivor): Int {
        val result = previous.compare(a, b)
        // b before a puts online survivors first; survivors equal in both orders give 0.
        return if (result != 0) result
        else compareValues(b.online, a.online)
    }
}
