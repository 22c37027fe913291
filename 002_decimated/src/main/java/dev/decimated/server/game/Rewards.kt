package dev.decimated.server.game

/** Coin and XP amounts for kills. */
object Rewards {

    /** Coins paid per kill, by victim type token. */
    private val COINS_BY_VICTIM: Map<String, Long> = mapOf(
        "PLAYER" to 100L,
        "ZOMBIE" to 5L,
    )

    /** XP paid when one player kills another. */
    const val PLAYER_KILL_XP = 50

    /**
     * Victim types not in the map earn no coins.
     */
    fun coinsForKill(victimType: String): Long = COINS_BY_VICTIM[victimType] ?: 0L
}
