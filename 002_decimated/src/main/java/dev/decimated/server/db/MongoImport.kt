/*
 * Copies game data from a MongoDB database into PostgreSQL tables, one collection at a time. run
 * opens a Mongo client and walks a fixed list of steps. Each step streams every document of one
 * collection through each, maps its fields with the Document helpers, and upserts rows with exec.
 * The result gathers per-step document counts and error messages. Most inserts use ON CONFLICT
 * upserts keyed on a natural key or the Mongo ObjectId hex, so running the import again updates
 * rows rather than duplicating them.
 */
package dev.decimated.server.db

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mongodb.ConnectionString
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoDatabase
import dev.decimated.Decimated
import java.sql.Connection
import java.sql.Timestamp
import java.util.Date
import org.bson.Document

/**
 * Migration from MongoDB into PostgreSQL.
 */
object MongoImport {

    /**
     * A step's name lands in counts when its transaction returns, or in failures with its error
     * text when it throws. A name never lands in both maps.
     */
    data class Result(val counts: Map<String, Int>, val failures: Map<String, String>)

    // Strips authMechanism=DEFAULT from the uri so the Java driver accepts it; other uri parameters are left untouched.
    private fun forJavaDriver(uri: String): String {
        /**
         * Examples: "...db?authMechanism=DEFAULT&retryWrites=true" keeps "?" and becomes
         * "...db?retryWrites=true". "...db?a=1&authMechanism=DEFAULT" drops the "&" and becomes
         * "...db?a=1". When the parameter is the only one, a bare trailing "?" is left, which
         * removeSuffix strips.
         */
        return uri.replace(Regex("([?&])authMechanism=DEFAULT(&|$)", RegexOption.IGNORE_CASE)) { match ->
            if (match.groupValues[2] == "&") match.groupValues[1] else ""
        }.removeSuffix("?")
    }

    /**
     * Both preconditions are checked before any Mongo connection is opened. A blank uri or a
     * missing PostgreSQL connection throws straight away instead of producing a Result.
     */
    fun run(uri: String): Result {
        if (uri.isBlank()) throw IllegalArgumentException("No MongoDB URI: set \"mongodb\": { \"uri\": ... } in config/decimated/server.json.")
        val db = Db.database ?: throw IllegalStateException("PostgreSQL isn't connected.")
        val counts = mutableMapOf<String, Int>()
        val failures = mutableMapOf<String, String>()
        val clean = forJavaDriver(uri)
        // use closes the client after the last step, including when steps have failed.
        MongoClients.create(clean).use { client ->
            val mongo = client.getDatabase(ConnectionString(clean).database ?: "Decimated")
            // Each collection runs in its own transaction; a failing one is recorded and the rest still run.
            val steps = listOf<Pair<String, (Connection, MongoDatabase) -> Int>>(
                "players" to ::players,
                "clans" to ::clans,
                "kills" to ::kills,
                "homes" to ::homes,
                "graves" to ::graves,
                "loot chests" to ::lootChests,
                "loot storage" to ::lootStorage,
                "quest progress" to ::questProgress,
                "safe zones" to ::safeZones,
                "traps" to ::traps
            )
            for ((name, step) in steps) {
                try {
                    // The stored count is the number of Mongo documents visited, not rows changed.
                    // Kills skipped by DO NOTHING are still counted.
                    counts[name] = db.useTransaction { tx -> step(tx.connection, mongo) }
                    Decimated.LOG.info("[Migrate] Copied {} {}", counts[name], name)
                } catch (e: Exception) {
                    // Exceptions without a message fall back to toString so the failure map never
                    // holds null.
                    failures[name] = e.message ?: e.toString()
                    Decimated.LOG.error("[Migrate] Copying {} failed", name, e)
                }
            }
        }
        return Result(counts, failures)
    }

    /**
     * Returns null when the key is missing or holds a non-numeric value, so callers can apply
     * their own defaults with ?:.
     */
    private fun Document.num(key: String) = get(key) as? Number
    private fun Document.sub(key: String) = get(key) as? Document
    /**
     * Only a java.util.Date (how BSON dates are read) becomes a Timestamp; anything else yields
     * null. The SQL then often replaces that null with now() through COALESCE.
     */
    private fun Any?.ts(): Timestamp? = (this as? Date)?.let { Timestamp(it.time) }

    // Serializes the "items" list (slot + json per entry) as a JSON array.
    private fun Document.items(): String {
        // A missing or non-list "items" field yields "[]".
        val raw = get("items") as? List<*> ?: emptyList<Any>()
        val array = JsonArray()
        for (entry in raw) {
            // Entries that are not documents, or that lack a numeric slot or a string json, are
            // dropped silently.
            val doc = entry as? Document ?: continue
            val slot = doc.num("slot") ?: continue
            val json = doc.getString("json") ?: continue
            // The slot is truncated to Int, so a stored 3.0 becomes 3.
            array.add(JsonObject().apply { addProperty("slot", slot.toInt()); addProperty("json", json) })
        }
        return array.toString()
    }

    /**
     * Binds params to placeholders in order, 1-based, and returns the update count. Callers pass
     * the same number of params as the SQL has "?" marks.
     */
    private fun Connection.exec(sql: String, vararg params: Any?): Int = prepareStatement(sql).use { st ->
        params.forEachIndexed { i, p ->
            when (p) {
                // Any type not matched below is bound as its toString. This is why UUIDs arrive as
                // strings and the SQL casts them with ?::uuid.
                null -> st.setNull(i + 1, java.sql.Types.NULL)
                is Timestamp -> st.setTimestamp(i + 1, p)
                is Int -> st.setInt(i + 1, p)
                is Long -> st.setLong(i + 1, p)
                is Double -> st.setDouble(i + 1, p)
                is Float -> st.setFloat(i + 1, p)
                is Boolean -> st.setBoolean(i + 1, p)
                else -> st.setString(i + 1, p.toString())
            }
        }
        st.executeUpdate()
    }

    /**
     * Returns how many documents block ran on. An exception from block stops the loop and
     * propagates to run's catch.
     */
    private fun each(m: MongoDatabase, collection: String, block: (Document) -> Unit): Int {
        var n = 0
        for (doc in m.getCollection(collection).find()) { block(doc); n++ }
        return n
    }

    /**
     * Upserts by uuid, overwriting every column on conflict.
     */
    internal fun players(c: Connection, m: MongoDatabase) = each(m, "players") { d ->
        val s = d.sub("stats") ?: Document()
        // A missing stats sub-document is replaced by an empty one, so every stat falls back to 0.
        fun stat(key: String) = s.num(key)?.toLong() ?: 0L
        // Defaults apply here: name "?", balance and levels 0, thirst 100.0, and flags false.
        // infectedSeconds has no default and is stored as null when absent.
        c.exec(
            """INSERT INTO players (uuid, name, first_seen, last_seen, balance, level, highest_level, infected_seconds, thirst, bleeding, broken_leg,
               deaths, playtime_seconds, current_life_seconds, longest_life_seconds, nights_survived, coins_earned, times_infected, infections_cured,
               times_bled, legs_broken, bandages_used, medicine_used, drinks_drunk, cans_eaten)
               VALUES (?::uuid, ?, COALESCE(?, now()), COALESCE(?, now()), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT (uuid) DO UPDATE SET name = EXCLUDED.name, first_seen = EXCLUDED.first_seen, last_seen = EXCLUDED.last_seen,
               balance = EXCLUDED.balance, level = EXCLUDED.level, highest_level = EXCLUDED.highest_level, infected_seconds = EXCLUDED.infected_seconds,
               thirst = EXCLUDED.thirst, bleeding = EXCLUDED.bleeding, broken_leg = EXCLUDED.broken_leg, deaths = EXCLUDED.deaths,
               playtime_seconds = EXCLUDED.playtime_seconds, current_life_seconds = EXCLUDED.current_life_seconds,
               longest_life_seconds = EXCLUDED.longest_life_seconds, nights_survived = EXCLUDED.nights_survived, coins_earned = EXCLUDED.coins_earned,
               times_infected = EXCLUDED.times_infected, infections_cured = EXCLUDED.infections_cured, times_bled = EXCLUDED.times_bled,
               legs_broken = EXCLUDED.legs_broken, bandages_used = EXCLUDED.bandages_used, medicine_used = EXCLUDED.medicine_used,
               drinks_drunk = EXCLUDED.drinks_drunk, cans_eaten = EXCLUDED.cans_eaten""",
            d.getString("uuid"), d.getString("name") ?: "?", d["firstSeen"].ts(), d["lastSeen"].ts(),
            (d.num("balance")?.toLong() ?: 0L), d.num("level")?.toInt() ?: 0, d.num("highestLevel")?.toInt() ?: 0,
            d.num("infectedSeconds")?.toInt(), d.num("thirst")?.toDouble() ?: 100.0,
            d.getBoolean("bleeding") ?: false, d.getBoolean("brokenLeg") ?: false,
            stat("deaths").toInt(), stat("playtimeSeconds"), stat("currentLifeSeconds"), stat("longestLifeSeconds"),
            stat("nightsSurvived").toInt(), stat("coinsEarned"), stat("timesInfected").toInt(),
            stat("infectionsCured").toInt(), stat("timesBled").toInt(), stat("legsBroken").toInt(), stat("bandagesUsed").toInt(),
            stat("medicineUsed").toInt(), stat("drinksDrunk").toInt(), stat("cansEaten").toInt()
        )
    }

    /**
     * Upserts keyed on the Mongo ObjectId hex. RETURNING id yields the PostgreSQL id for both a
     * fresh insert and an update, and the member rows below need that id.
     */
    internal fun clans(c: Connection, m: MongoDatabase) = each(m, "clans") { d ->
        val id = c.prepareStatement(
            "INSERT INTO clans (name, name_key, tag, owner_uuid, created_at, mongo_id) VALUES (?, ?, ?, ?::uuid, COALESCE(?, now()), ?)\n" +
                "               ON CONFLICT (mongo_id) DO UPDATE SET name = EXCLUDED.name, name_key = EXCLUDED.name_key, tag = EXCLUDED.tag, owner_uuid = EXCLUDED.owner_uuid\n" +
                "               RETURNING id"
        ).use { st ->
            st.setString(1, d.getString("name"))
            // A missing nameKey falls back to the lowercased name, so a clan with neither field
            // throws here and fails the whole clans step.
            st.setString(2, d.getString("nameKey") ?: d.getString("name").lowercase())
            st.setString(3, d.getString("tag"))
            st.setString(4, d.getString("ownerUuid"))
            st.setTimestamp(5, d["createdAt"].ts()); st.setString(6, d.getObjectId("_id").toHexString())
            // Reads the id from the single row that RETURNING produces.
            st.executeQuery().use { rs -> rs.next(); rs.getLong(1) }
        }
        // Member rows conflict on uuid alone, so a player listed in several clans ends up in
        // whichever clan is processed last.
        for (member in d["members"] as? List<*> ?: emptyList<Any>()) {
            val md = member as? Document ?: continue
            c.exec(
                """INSERT INTO clan_members (clan_id, uuid, name, joined_at) VALUES (?, ?::uuid, ?, COALESCE(?, now()))
                   ON CONFLICT (uuid) DO UPDATE SET clan_id = EXCLUDED.clan_id, name = EXCLUDED.name""",
                id, md.getString("uuid"), md.getString("name") ?: "?", md["joinedAt"].ts()
            )
        }
    }

    /**
     * Keyed on the ObjectId hex with DO NOTHING, so existing kills are left unchanged on re-runs.
     */
    internal fun kills(c: Connection, m: MongoDatabase) = each(m, "kills") { d ->
        c.exec(
            """INSERT INTO kills (killer_uuid, killer_name, victim_type, victim_uuid, victim_name, killed_at, weapon, mongo_id)
               VALUES (?::uuid, ?, ?, ?::uuid, ?, COALESCE(?, now()), ?, ?) ON CONFLICT (mongo_id) DO NOTHING""",
            d.getString("killerUuid"), d.getString("killerName") ?: "?", d.getString("victimType") ?: "UNKNOWN", d.getString("victimUuid"),
            d.getString("victimName"), d["killedAt"].ts(), d.getString("weapon"), d.getObjectId("_id").toHexString()
        )
    }

    /**
     * x, y and z are required. A home missing any of them throws and fails the homes step.
     */
    internal fun homes(c: Connection, m: MongoDatabase) = each(m, "homes") { d ->
        c.exec(
            "INSERT INTO homes (uuid, world, x, y, z) VALUES (?::uuid, ?, ?, ?, ?) ON CONFLICT (uuid) DO UPDATE SET world = EXCLUDED.world, x = EXCLUDED.x, y = EXCLUDED.y, z = EXCLUDED.z",
            d.getString("uuid"), d.getString("world"), d.num("x")!!.toDouble(), d.num("y")!!.toDouble(), d.num("z")!!.toDouble()
        )
    }

    /**
     * Coordinates are truncated to Int. A missing expiresAt becomes the current time. On conflict
     * only items and expires_at change, and location and owner are kept.
     */
    internal fun graves(c: Connection, m: MongoDatabase) = each(m, "graves") { d ->
        c.exec(
            """INSERT INTO graves (key, world, x, y, z, owner_uuid, owner_name, items, expires_at) VALUES (?, ?, ?, ?, ?, ?::uuid, ?, ?::jsonb, ?)
               ON CONFLICT (key) DO UPDATE SET items = EXCLUDED.items, expires_at = EXCLUDED.expires_at""",
            d.getString("key"), d.getString("world"), d.num("x")!!.toInt(), d.num("y")!!.toInt(), d.num("z")!!.toInt(),
            d.getString("ownerUuid"), d.getString("ownerName") ?: "?", d.items(), d["expiresAt"].ts() ?: Timestamp(System.currentTimeMillis())
        )
    }

    /**
     * last_filled has no COALESCE, so a missing date stays null. Category defaults to "general"
     * and yaw to 0.
     */
    internal fun lootChests(c: Connection, m: MongoDatabase) = each(m, "lootchests") { d ->
        c.exec(
            """INSERT INTO loot_chests (key, category, last_filled, yaw, model, items) VALUES (?, ?, ?, ?, ?, ?::jsonb)
               ON CONFLICT (key) DO UPDATE SET category = EXCLUDED.category, last_filled = EXCLUDED.last_filled, yaw = EXCLUDED.yaw,
               model = EXCLUDED.model, items = EXCLUDED.items""",
            d.getString("key"), d.getString("category") ?: "general", d["lastFilled"].ts(), (d.num("yaw")?.toFloat() ?: 0f), d.getString("model"), d.items()
        )
    }

    internal fun lootStorage(c: Connection, m: MongoDatabase) = each(m, "lootstorages") { d ->
        c.exec(
            """INSERT INTO loot_storage (uuid, name, items, updated_at) VALUES (?::uuid, ?, ?::jsonb, COALESCE(?, now()))
               ON CONFLICT (uuid) DO UPDATE SET name = EXCLUDED.name, items = EXCLUDED.items, updated_at = EXCLUDED.updated_at""",
            d.getString("uuid"), d.getString("name"), d.items(), d["updatedAt"].ts()
        )
    }

    /**
     * The key is the (uuid, quest_id) pair. completed_at stays null for unfinished quests, while
     * started_at falls back to now().
     */
    internal fun questProgress(c: Connection, m: MongoDatabase) = each(m, "questprogresses") { d ->
        c.exec(
            """INSERT INTO quest_progress (uuid, quest_id, progress, completed, started_at, completed_at) VALUES (?::uuid, ?, ?, ?, COALESCE(?, now()), ?)
               ON CONFLICT (uuid, quest_id) DO UPDATE SET progress = EXCLUDED.progress, completed = EXCLUDED.completed,
               started_at = EXCLUDED.started_at, completed_at = EXCLUDED.completed_at""",
            d.getString("uuid"), d.getString("questId"), (d.num("progress")?.toInt() ?: 0), d.getBoolean("completed") ?: false,
            d["startedAt"].ts(), d["completedAt"].ts()
        )
    }

    internal fun safeZones(c: Connection, m: MongoDatabase) = each(m, "safezones") { d ->
        val sound = d.sub("sound")?.let { s -> JsonObject().apply {
            addProperty("name", s.getString("name")); addProperty("interval", s.num("interval")?.toDouble() ?: 60.0)
            addProperty("volume", s.num("volume")?.toDouble() ?: 1.0); addProperty("pitch", s.num("pitch")?.toDouble() ?: 1.0)
        }.toString() }
        // Any shape other than exactly "box", including a missing one, is stored as "circle".
        val box = d.getString("shape") == "box"
        // The name is bound twice: lowercased as id and as-is as title. title, kind and safe are
        // set only on first insert because the conflict clause leaves them untouched. Fields that
        // don't apply to the shape bind as null.
        c.exec(
            """INSERT INTO places (id, title, kind, safe, world, shape, x, z, radius, min_x, min_y, min_z, max_x, max_y, max_z, sound)
               VALUES (lower(?), ?, 'safe_zone', TRUE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?::jsonb)
               ON CONFLICT (id) DO UPDATE SET world = EXCLUDED.world, shape = EXCLUDED.shape, x = EXCLUDED.x, z = EXCLUDED.z, radius = EXCLUDED.radius,
               min_x = EXCLUDED.min_x, min_y = EXCLUDED.min_y, min_z = EXCLUDED.min_z, max_x = EXCLUDED.max_x, max_y = EXCLUDED.max_y,
               max_z = EXCLUDED.max_z, sound = EXCLUDED.sound""",
            d.getString("name"), d.getString("name"), d.getString("world"), if (box) "box" else "circle",
            d.num("x")?.toDouble(), d.num("z")?.toDouble(), d.num("radius")?.toDouble(),
            d.num("minX")?.toInt(), d.num("minY")?.toInt(), d.num("minZ")?.toInt(),
            d.num("maxX")?.toInt(), d.num("maxY")?.toInt(), d.num("maxZ")?.toInt(), sound
        )
    }

    /**
     * On conflict placed_at is kept, so only kind and owner are refreshed.
     */
    internal fun traps(c: Connection, m: MongoDatabase) = each(m, "traps") { d ->
        c.exec(
            """INSERT INTO traps (key, kind, owner_uuid, owner_name, placed_at) VALUES (?, ?, ?::uuid, ?, COALESCE(?, now()))
               ON CONFLICT (key) DO UPDATE SET kind = EXCLUDED.kind, owner_uuid = EXCLUDED.owner_uuid, owner_name = EXCLUDED.owner_name""",
            d.getString("key"), d.getString("kind"), d.getString("ownerUuid"), d.getString("ownerName"), d["placedAt"].ts()
        )
    }
}
