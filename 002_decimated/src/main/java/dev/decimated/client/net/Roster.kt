/*
 * Holds the player list and a max count; players() returns an empty list when no list was set.
 */
package dev.decimated.client.net

/** Who else is on the server. */
class Roster {
    var max: Int = 0
        private set
    private var players: List<Entry>? = null

    fun players(): List<Entry> = players ?: emptyList()

    class Entry(
        val uuid: String = "",
        val name: String = "",
        val level: Int = 0,
        val clan: String? = null,
        val kills: Int? = null,
    )
}
