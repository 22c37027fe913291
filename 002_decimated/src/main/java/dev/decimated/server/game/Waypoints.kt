/*
 * Keeps each player's waypoints in an in-memory list per uuid, which load fills from the database
 * and forget drops; of, json, add and remove all act on that list. Until load finishes, add
 * refuses everything and of and json return nothing. add validates and cleans the input, inserts
 * the row, and only then appends the pin with its database id. remove drops the pin from the list
 * at once and queues the delete.
 */
package dev.decimated.server.game

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.decimated.server.core.Server
import dev.decimated.server.db.Db
import net.minecraft.server.level.ServerPlayer
import org.ktorm.database.Database

/**
 * Personal map markers: each player's own pins. Cached in memory while the
 * player is online and persisted to the database in the background.
 *
 * A waypoint is a named spot in a world, so the world is part of the waypoint.
 */
object Waypoints {

    /**
     * One pin as stored in a waypoints row; id is the database-assigned key that remove matches
     * on.
     */
    data class Waypoint(
        val id: Long,
        val name: String,
        val world: String,
        val x: Double,
        val y: Double,
        val z: Double,
        val color: Int,
    )

    /** The eight colors a waypoint can take; anything else falls back to the first. */
    val COLORS = listOf(
        0xEF4444, 0xF97316, 0xFACC15, 0x4ADE80,
        0x22D3EE, 0x60A5FA, 0xC084FC, 0xF5F5F4,
    )

    /**
     * Per-player cap that add checks against the cached list.
     */
    const val MAX = 100
    /**
     * Names still longer than this after cleaning are cut to this many characters.
     */
    private const val MAX_NAME = 32

    /**
     * Keyed by uuid string; an entry exists only between a finished load and forget.
     */
    private val cache = HashMap<String, MutableList<Waypoint>>()

    /**
     * Returns the cached list object itself, not a copy, or an empty list when nothing is loaded.
     */
    fun of(uuid: String): List<Waypoint> = cache[uuid].orEmpty()

    /**
     * Builds one JSON object per pin with the same fields as Waypoint, in cached order.
     */
    fun json(uuid: String): JsonArray = JsonArray().also { array ->
        of(uuid).forEach { w ->
            array.add(
                JsonObject().apply {
                    addProperty("id", w.id)
                    addProperty("name", w.name)
                    addProperty("world", w.world)
                    addProperty("x", w.x)
                    addProperty("y", w.y)
                    addProperty("z", w.z)
                    addProperty("color", w.color)
                },
            )
        }
    }

    fun load(player: ServerPlayer) {
        val uuid = player.uuidString
        // The query's list is handed to the second lambda, which caches it only if Server.player
        // still finds the uuid, so a player who left during the query is not cached again after
        // forget.
        Db.async(
            "Loading waypoints",
            { db ->
                db.useConnection { conn ->
                    conn.prepareStatement(
                        "SELECT id, name, world, x, y, z, color FROM waypoints " +
                            "WHERE uuid = ?::uuid ORDER BY id",
                    ).use { s ->
                        s.setString(1, uuid)
                        s.executeQuery().use { r ->
                            buildList {
                                while (r.next()) {
                                    add(
                                        Waypoint(
                                            r.getLong("id"), r.getString("name"),
                                            r.getString("world"),
                                            r.getDouble("x"), r.getDouble("y"),
                                            r.getDouble("z"), r.getInt("color"),
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            },
            { loaded ->
                if (Server.player(uuid) != null) cache[uuid] = loaded.toMutableList()
            },
        )
    }

    fun forget(uuid: String) {
        cache.remove(uuid)
    }

    /**
     * Adds a pin, passing the error to tell the player, or null when it stuck.
     */
    fun add(
        uuid: String, name: String, world: String,
        x: Double, y: Double, z: Double, color: Int,
        done: (String?) -> Unit,
    ) {
        // A missing entry means load has not finished, so the pin is refused rather than saved
        // without a cache to add it to.
        val list = cache[uuid]
        if (list == null) {
            done("Your waypoints haven't loaded yet.")
            return
        }
        if (list.size >= MAX) {
            done("You have the most waypoints you can ($MAX). Delete one first.")
            return
        }
        // Chat colours and control codes out: this string is drawn on maps.
        val clean = name.filter { it.code >= 0x20 && it != '§' }.trim().take(MAX_NAME)
            .ifEmpty { "Waypoint ${list.size + 1}" }
        if (Server.level(world) == null) {
            done("That world doesn't exist.")
            return
        }
        // NaN and infinite values fail isFinite, and x or z beyond 30,000,000 either way is
        // refused.
        if (!x.isFinite() || !y.isFinite() || !z.isFinite() ||
            kotlin.math.abs(x) > 3.0e7 || kotlin.math.abs(z) > 3.0e7
        ) {
            done("That spot is off the map.")
            return
        }
        val shade = if (color in COLORS) color else COLORS.first()

        Db.async(
            "Saving a waypoint",
            { db ->
                db.useConnection { conn ->
                    conn.prepareStatement(
                        "INSERT INTO waypoints (uuid, name, world, x, y, z, color) " +
                            "VALUES (?::uuid, ?, ?, ?, ?, ?, ?) RETURNING id",
                    ).use { s ->
                        s.setString(1, uuid)
                        s.setString(2, clean)
                        s.setString(3, world)
                        s.setDouble(4, x)
                        s.setDouble(5, y)
                        s.setDouble(6, z)
                        s.setInt(7, shade)
                        // RETURNING id yields one row holding the new key, which becomes the
                        // cached pin's id.
                        s.executeQuery().use { r ->
                            r.next()
                            r.getLong(1)
                        }
                    }
                }
            },
            { id ->
                cache[uuid]?.add(Waypoint(id, clean, world, x, y, z, shade))
                // Reported as success even when forget removed the cache entry meanwhile, since
                // the row was inserted either way.
                done(null)
            },
        )
    }

    fun remove(uuid: String, id: Long) {
        // An unloaded player or an unknown id returns here without queuing any database work.
        val list = cache[uuid] ?: return
        if (list.none { it.id == id }) return
        list.removeIf { it.id == id }
        Db.later("Deleting a waypoint") { db ->
            db.useConnection { conn ->
                conn.prepareStatement("DELETE FROM waypoints WHERE id = ? AND uuid = ?::uuid").use { s ->
                    s.setLong(1, id)
                    // Matching the uuid as well limits the delete to this player's own row.
                    s.setString(2, uuid)
                    s.executeUpdate()
                }
            }
        }
    }
}
