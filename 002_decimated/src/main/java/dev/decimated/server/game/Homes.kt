/*
 * Keeps one saved home per player in a database table, mirrored in an in-memory cache keyed by
 * UUID string. load fills the cache for a player, forget drops the entry, and set upserts the
 * player's current position before updating the cache. go ignores the cache and reads the row
 * fresh before teleporting. Each operation hands its query to Db.async and reacts to the result in
 * a second lambda.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Spot
import dev.decimated.server.core.Text
import dev.decimated.server.db.Db
import net.minecraft.server.level.ServerPlayer
import java.util.UUID

/** One persistent home point per player, saved in the database. */
object Homes {

    private val log = Log("Homes")

    /** A saved home position, identified by world name. */
    data class Location(val world: String, val x: Double, val y: Double, val z: Double)

    /**
     * An entry is missing both when the player has no home and when their home was never loaded,
     * so a null from cached does not tell these apart.
     */
    private val cache = HashMap<String, Location>()

    fun cached(uuid: String): Location? = cache[uuid]

    /** Load a player's home into the cache in the background. */
    fun load(player: ServerPlayer) {
        val uuid = player.uuidString
        Db.async("Loading a home", { db ->
            db.useConnection { connection ->
                connection.prepareStatement(
                    "SELECT world, x, y, z FROM homes WHERE uuid = ?::uuid"
                ).use { statement ->
                    statement.setString(1, uuid)
                    // uuid is the conflict key in set's upsert, so at most one row matches. No row
                    // yields null, and the callback then removes any stale cache entry.
                    statement.executeQuery().use { r ->
                        if (r.next()) Location(r.getString("world"), r.getDouble("x"), r.getDouble("y"), r.getDouble("z"))
                        else null
                    }
                }
            }
        }) { home -> if (home == null) cache.remove(uuid) else cache[uuid] = home }
    }

    fun forget(uuid: String) {
        cache.remove(uuid)
    }

    /** Save the player's current position in the background and confirm once the row is written. */
    fun set(player: ServerPlayer) {
        // The position is captured now, before the background write, so the saved home is where
        // the player stood when set was called even if they move meanwhile.
        val spot = Spot.of(player)
        val uuid = UUID.fromString(player.uuidString)
        val name = player.playerName
        Db.async("Saving $name's home", { db ->
            db.useConnection { connection ->
                connection.prepareStatement(
                    """INSERT INTO homes (uuid, world, x, y, z) VALUES (?::uuid, ?, ?, ?, ?)
                       ON CONFLICT (uuid) DO UPDATE SET world = EXCLUDED.world, x = EXCLUDED.x,
                       y = EXCLUDED.y, z = EXCLUDED.z"""
                ).use { statement ->
                    statement.setString(1, uuid.toString())
                    statement.setString(2, spot.world)
                    statement.setDouble(3, spot.x)
                    statement.setDouble(4, spot.y)
                    statement.setDouble(5, spot.z)
                    statement.executeUpdate()
                }
            }
        }) {
            // The cache takes the same captured spot only after executeUpdate has run.
            cache[uuid.toString()] = Location(spot.world, spot.x, spot.y, spot.z)
            // The player is looked up again by UUID because they may have logged off; in that case
            // no message is sent.
            Server.player(uuid)?.sendSystemMessage(Text.of("&aHome set!"))
        }
    }

    /** Teleport the player home, if they're still online and their home world is loaded. */
    fun go(player: ServerPlayer) {
        val uuid = UUID.fromString(player.uuidString)
        val name = player.playerName
        // Reading the database rather than cached means going home works even before load has
        // filled the cache.
        Db.async("Loading $name's home", { db ->
            db.useConnection { connection ->
                connection.prepareStatement(
                    "SELECT world, x, y, z FROM homes WHERE uuid = ?::uuid"
                ).use { statement ->
                    statement.setString(1, uuid.toString())
                    statement.executeQuery().use { result ->
                        if (result.next()) Location(
                            result.getString("world"),
                            result.getDouble("x"),
                            result.getDouble("y"),
                            result.getDouble("z"),
                        ) else null
                    }
                }
            }
        }) { home ->
            val current = Server.player(uuid) ?: return@async
            if (home == null) {
                current.sendSystemMessage(Text.of("&cYou have no home. Use /sethome first."))
                return@async
            }
            // Resolves the stored world name; null means that world isn't loaded.
            val level = Server.level(home.world)
            if (level == null) {
                log.warn("Couldn't send $name home: world '${home.world}' isn't loaded")
                current.sendSystemMessage(Text.of("&cYour home world isn't available."))
                return@async
            }
            // An empty relative set makes x, y and z absolute, while the current yaw and pitch
            // keep the player facing the same way.
            current.teleportTo(level, home.x, home.y, home.z, emptySet(), current.yRot, current.xRot)
            current.sendSystemMessage(Text.of("&aWelcome home."))
        }
    }
}
