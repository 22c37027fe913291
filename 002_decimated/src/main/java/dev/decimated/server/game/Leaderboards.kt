/*
 * Keeps named leaderboard SQL queries keyed by category, in insertion order, and runs a chosen one
 * into name and value rows. Kill boards come from killQuery with an optional WHERE clause, while
 * the coins and level boards read the players table directly. Callers look a Board up with board()
 * and then pass it to load with a Database.
 */
package dev.decimated.server.game

import org.ktorm.database.Database

object Leaderboards {
    data class Row(val name: String, val value: Long)
    data class Board(val title: String, val query: String)

    private val boards = linkedMapOf(
        "zombies" to Board("Zombies Killed", killQuery("victim_type IN ('ZOMBIE', 'ZOMBIE_VILLAGER')")),
        "pvp" to Board("Players Killed", killQuery("victim_type = 'PLAYER'")),
        "kills" to Board("Total Kills", killQuery(null)),
        "landmines" to Board("Landmine Kills", killQuery("weapon = 'landmine'")),
        "coins" to Board(
            "Richest Players",
            "SELECT name, balance AS value FROM players ORDER BY balance DESC LIMIT 10"
        ),
        "level" to Board(
            "Highest Levels",
            "SELECT name, level AS value FROM players ORDER BY level DESC LIMIT 10"
        )
    )

    val categories: List<String> get() = boards.keys.toList()

    /**
     * The input is lowercased before lookup, so "PvP" finds "pvp". Unknown categories return null.
     */
    fun board(category: String): Board? = boards[category.lowercase()]

    fun load(db: Database, board: Board): List<Row> = db.useConnection { conn ->
        conn.prepareStatement(board.query).use { ps ->
            ps.executeQuery().use { rs ->
                val rows = mutableListOf<Row>()
                while (rs.next()) {
                    // Every board query must alias its columns as name and value for these reads
                    // to work.
                    rows += Row(rs.getString("name"), rs.getLong("value"))
                }
                rows
            }
        }
    }

    // Top ten killers by kill count, each shown under the name of their most recent kill
    private fun killQuery(filter: String?): String {
        // A null filter leaves the WHERE clause empty, so every kill is counted.
        val where = filter?.let { "WHERE $it" } ?: ""
        // value counts a killer's filtered rows and name_rank orders those rows newest first.
        // Keeping rank 1 gives one row per killer, so three kills made as A and then B show as B
        // with 3.
        return """
            WITH ranked AS (
                SELECT killer_name,
                       COUNT(*) OVER (PARTITION BY killer_uuid) AS value,
                       ROW_NUMBER() OVER (PARTITION BY killer_uuid ORDER BY killed_at DESC) AS name_rank
                FROM kills
                $where
            )
            SELECT killer_name AS name, value
            FROM ranked
            WHERE name_rank = 1
            ORDER BY value DESC, name ASC
            LIMIT 10
        """.trimIndent()
    }
}
