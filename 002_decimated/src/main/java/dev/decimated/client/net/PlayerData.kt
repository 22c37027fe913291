/*
 * Holds one snapshot of what the server reports about the local player, with nested value classes
 * for its lists. Every property is private or has a private setter, so values change only from
 * inside the class. A null field means nothing was sent for it, and the list getters hide that by
 * returning empty lists. Each nested class gives every parameter a default, so Kotlin also emits a
 * no-argument constructor for it.
 */
package dev.decimated.client.net

/** Everything the plugin knows about you. Absent fields mean "nothing to report". */
class PlayerData {
    /**
     * Null means not reported, which is distinct from a count of zero.
     */
    var kills: Int? = null
        private set
    var deaths: Int? = null
        private set
    var coins: Int? = null
        private set
    var clan: Clan? = null
        private set
    /**
     * These private lists are read only through the getters below.
     */
    private var quests: List<Quest>? = null
    val thirst: Double = 20.0
    var infected = false
        private set
    var infectionStage = 0
        private set
    var infectionProgress = 0.0
        private set
    var bleeding = false
        private set
    var brokenLeg = false
        private set

    var world: String? = null
        private set
    var home: Spot? = null
        private set
    private var graves: List<Grave>? = null
    private var clanmates: List<Mate>? = null
    private var waypoints: List<Waypoint>? = null
    private var airdrops: List<Airdrop>? = null
    private var npcs: List<Npc>? = null
    var safeZone: String? = null
        private set
    var protectionMs = 0L
        private set
    var protectionEnded: String? = null
        private set
    var admin = false
        private set

    /** Godmode state; null = not reported. */
    var god: Boolean? = null
        private set
    var server: ServerNumbers? = null
        private set

    /**
     * Each getter maps a null list to an empty one, so callers cannot tell an absent list from an
     * empty one.
     */
    fun quests(): List<Quest> = quests ?: emptyList()
    fun graves(): List<Grave> = graves ?: emptyList()
    fun clanmates(): List<Mate> = clanmates ?: emptyList()
    fun waypoints(): List<Waypoint> = waypoints ?: emptyList()
    fun airdrops(): List<Airdrop> = airdrops ?: emptyList()
    fun npcs(): List<Npc> = npcs ?: emptyList()

    class Clan(
        val tag: String = "",
        val name: String = "",
    )

    /**
     * amount defaults to 1.0 rather than 0, so a quest built with no arguments has progress 0 out
     * of 1.
     */
    class Quest(
        val name: String = "",
        val progress: Double = 0.0,
        val amount: Double = 1.0,
    )

    class Spot(
        val world: String = "",
        val x: Double = 0.0,
        val y: Double = 0.0,
        val z: Double = 0.0,
    )

    class Grave(
        val world: String = "",
        val x: Double = 0.0,
        val y: Double = 0.0,
        val z: Double = 0.0,
        val expiresAt: Double = 0.0,
    )

    class Waypoint(
        val id: Long = 0,
        val name: String = "",
        val world: String = "",
        val x: Double = 0.0,
        val y: Double = 0.0,
        val z: Double = 0.0,
        val color: Int = 0xFFFFFF,
    )

    class Airdrop(
        val world: String = "",
        val x: Double = 0.0,
        val y: Double = 0.0,
        val z: Double = 0.0,
        val minutesLeft: Int = 0,
    )

    /**
     * An Npc carries x and z only, with no y.
     */
    class Npc(
        val kind: String = "",
        val name: String = "",
        val world: String = "",
        val x: Double = 0.0,
        val z: Double = 0.0,
    )

    class Mate(
        val uuid: String = "",
        val name: String = "",
        val world: String = "",
        val x: Double = 0.0,
        val y: Double = 0.0,
        val z: Double = 0.0,
    )

    /**
     * tps alone is nullable; the other numbers fall back to zero and debug to false when not
     * given.
     */
    class ServerNumbers(
        val tps: Double? = null, // null when not reported
        val mspt: Double = 0.0,
        val memoryMb: Double = 0.0,
        val maxMemoryMb: Double = 0.0,
        val zombies: Int = 0,
        val entities: Int = 0,
        val debug: Boolean = false,
    )
}
