/*
 * Assembles the website's home, player, guide and credits data as nested maps of strings, numbers,
 * booleans and lists, handed back through CompletableFutures. Server-thread reads go through
 * onServer and database reads through inDatabase; homeData runs both and merges them with
 * thenCombine, while playerCard takes the online set first and then queries with it. Two caches,
 * each a timestamp paired with its result, keep database totals for ten seconds and credits for
 * ten minutes. The top-level num helper turns whole floating values into Longs so figures like
 * 20.0 are passed on as 20.
 */
package dev.decimated.server.web

import dev.decimated.server.ServerConfig
import dev.decimated.server.core.Server
import dev.decimated.server.core.Text
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import dev.decimated.server.db.Db
import dev.decimated.server.game.Clans
import dev.decimated.server.game.Economy
import dev.decimated.server.game.GameItems
import dev.decimated.server.game.LevelUnlocks
import dev.decimated.server.game.Performance
import dev.decimated.server.game.Quests
import dev.decimated.server.game.Weapons
import dev.decimated.server.game.playerName
import dev.decimated.server.game.uuidString
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLEnvironment
import java.sql.Connection
import java.sql.Timestamp
import java.time.Year
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Whole finite Doubles become Long (20.0 gives 20) and fractions stay as they are (19.5 stays
 * 19.5); infinities are excluded because floor leaves them equal to themselves, and NaN fails the
 * equality and stays a Double. Null stays null and other number types pass through unchanged.
 */
fun Number?.num(): Any? = when (val value = this) {
    null -> null
    is Double -> if (value == floor(value) && !value.isInfinite()) value.toLong() else value
    is Float -> if (value == floor(value.toDouble()).toFloat()) value.toLong() else value
    else -> value
}

/**
 * Builds the data that feeds the website. Live state (who is online, the time) is read on the
 * server thread; everything else is read from the database on the database worker.
 */
class Site(private val config: ServerConfig) {

    /**
     * Uptime in homeData is measured from this moment, when the Site is constructed.
     */
    private val startedAt = System.currentTimeMillis()

    /**
     * Wraps block as a Supplier for Server.mc.submit and returns the future that call produces.
     */
    private fun <T> onServer(block: () -> T): CompletableFuture<T> = Server.mc.submit(Supplier { block() })

    /**
     * With no Db.database the future is already complete with null, so every caller must accept
     * null as no data; otherwise block runs on Db.worker with a connection from useConnection, and
     * an exception thrown by block completes the future exceptionally.
     */
    private fun <T> inDatabase(block: (Connection) -> T): CompletableFuture<T?> {
        val db = Db.database ?: return CompletableFuture.completedFuture(null)
        return CompletableFuture.supplyAsync(
            { db.useConnection { block(it) } },
            Db.worker,
        )
    }

    @Volatile
    private var databaseCache: Pair<Long, CompletableFuture<Map<String, Any?>?>>? = null

    /**
     * Truncates to whole minutes and picks the unit by size: 45 minutes gives 45m, 30 hours 5
     * minutes gives 30h 5m, and from 48 hours on only days and hours show, e.g. 3,000,000,000 ms
     * is 50,000 minutes or 833 hours, shown as 34d 17h.
     */
    private fun duration(millis: Long): String {
        val minutes = millis / 60000
        if (minutes < 60) return "${minutes}m"
        val hours = minutes / 60
        if (hours < 48) return "${hours}h ${minutes % 60}m"
        return "${hours / 24}d ${hours % 24}h"
    }

    /**
     * Rounds at each step, unlike duration: 90 seconds is 1.5 minutes, rounded to 2m ago, and 150
     * minutes rounds to 3h ago. Timestamps in the future clamp to zero seconds and read just now.
     */
    private fun timeAgo(epochMillis: Long): String {
        val seconds = maxOf(0L, (System.currentTimeMillis() - epochMillis) / 1000)
        if (seconds < 60) return "just now"
        val minutes = (seconds / 60.0).roundToInt()
        if (minutes < 60) return "${minutes}m ago"
        val hours = (minutes / 60.0).roundToInt()
        if (hours < 48) return "${hours}h ago"
        return "${(hours / 24.0).roundToInt()}d ago"
    }

    /**
     * Binds params by position starting at index 1 and turns each result row into a map keyed by
     * column label, so SQL aliases such as AS value become the keys; if two columns share a label
     * the later one wins. Statement and result set are both closed by use.
     */
    private fun rows(conn: Connection, sql: String, vararg params: Any?): List<Map<String, Any?>> =
        conn.prepareStatement(sql).use { stmt ->
            params.forEachIndexed { i, p -> stmt.setObject(i + 1, p) }
            stmt.executeQuery().use { rs ->
                val meta = rs.metaData
                buildList {
                    while (rs.next()) {
                        add((1..meta.columnCount).associate { meta.getColumnLabel(it) to rs.getObject(it) })
                    }
                }
            }
        }

    /**
     * Anything that is not a Number, a database NULL included, becomes 0, so absent counts read as
     * zero.
     */
    private fun long(value: Any?): Long = (value as? Number)?.toLong() ?: 0L

    /**
     * Phrases for the known zombie types; recentKills builds "a " plus the title-cased type for
     * any other non-player victim.
     */
    private val VICTIM_NAMES = mapOf("ZOMBIE" to "a zombie", "ZOMBIE_VILLAGER" to "an infected villager")

    /**
     * Spliced into SQL text as a literal list. playerCard's countOf call names the same two types
     * separately, so both places must change together.
     */
    private val ZOMBIES = "('ZOMBIE', 'ZOMBIE_VILLAGER')"

    /**
     * Numbers rows in the order given, so the query must already sort them; rank starts at 1, only
     * the first row is marked first, and value becomes formatted text via Util.formatNumber.
     */
    private fun ranked(rows: List<Map<String, Any?>>): List<Map<String, Any?>> =
        rows.mapIndexed { i, row ->
            mapOf(
                "name" to row["name"],
                "rank" to i + 1,
                "first" to (i == 0),
                "value" to Util.formatNumber(row["value"].let(::long)),
            )
        }

    /** Who is on and what the sky is doing. Runs on the server thread. */
    private fun live(): CompletableFuture<Map<String, Any?>> = onServer {
        // Sorted highest level first before mapping, so the online list keeps that order.
        val players = Server.players().sortedWith(PlayersByLevel()).map { player ->
            mapOf(
                "uuid" to player.uuidString,
                "name" to player.playerName,
                "level" to player.experienceLevel,
                "clan" to Clans.of(player.uuidString)?.tag,
            )
        }
        val timeOfDay = Time.dayTime()
        val night = Time.isNight(timeOfDay)
        // At night this counts ticks to Time.NIGHT_END; by day it counts ticks to
        // Time.NIGHT_START, with floorMod over Time.TICKS_PER_DAY so a start earlier in the cycle
        // wraps to the next day instead of going negative. Dividing by 1200 and rounding up gives
        // the minute figure, so 1500 ticks shows as 2 and a single tick as 1.
        val (next, minutes) = if (night) {
            "Dawn" to ceil((Time.NIGHT_END - timeOfDay) / 1200.0).toInt()
        } else {
            "Nightfall" to ceil(Math.floorMod(Time.NIGHT_START - timeOfDay, Time.TICKS_PER_DAY) / 1200.0).toInt()
        }
        // tps is rounded to one decimal, so 19.96 becomes 20.0, and stays null when
        // Performance.tps() returns null.
        mapOf(
            "online" to players,
            "max" to Server.mc.maxPlayers,
            "tps" to Performance.tps()?.let { (it * 10).roundToInt() / 10.0 },
            "world" to mapOf(
                "day" to Time.day(),
                "time" to Time.clock(timeOfDay),
                "isNight" to night,
                "storm" to Server.overworld.isRaining,
                "nextPhase" to next,
                "minutesToNextPhase" to minutes,
            ),
        )
    }

    /** Totals, leaderboards and recent kills from the database; null if the read fails. */
    private fun databaseData(): CompletableFuture<Map<String, Any?>?> = inDatabase<Map<String, Any?>> { c ->
        val counts = rows(
            c,
            """SELECT (SELECT COUNT(*) FROM players) AS players,
                      (SELECT COUNT(*) FROM kills WHERE victim_type IN $ZOMBIES) AS zombie_kills,
                      (SELECT COUNT(*) FROM kills WHERE victim_type = 'PLAYER') AS player_kills,
                      (SELECT COUNT(*) FROM quest_progress WHERE completed) AS quests_done,
                      (SELECT COALESCE(SUM(deaths), 0) FROM players) AS deaths,
                      (SELECT COUNT(*) FROM clans) AS clans""",
        ).first()
        // Zombie kills grouped by killer uuid, each labelled with the killer name from that
        // killer's most recent kill, so a renamed player appears under the newest name; top five
        // by count.
        val slayers = rows(
            c,
            "SELECT (array_agg(killer_name ORDER BY killed_at DESC))[1] AS name, COUNT(*) AS value FROM kills "
                + "WHERE victim_type IN $ZOMBIES GROUP BY killer_uuid ORDER BY value DESC LIMIT 5",
        )
        // Top five by stored level; ranked formats these the same way as kill counts.
        val levels = rows(c, "SELECT name, level AS value FROM players ORDER BY level DESC LIMIT 5")
        // The eight newest kills of every victim type, player kills included.
        val recent = rows(
            c,
            "SELECT killer_name, victim_type, victim_name, weapon, killed_at "
                + "FROM kills ORDER BY killed_at DESC LIMIT 8",
        )
        // Reads one column of the counts row through long, so a null total becomes 0; clans
        // appears only in stats, not in totals.
        fun total(key: String) = long(counts[key])
        mapOf(
            "totals" to mapOf(
                "players" to total("players"),
                "zombieKills" to total("zombie_kills"),
                "playerKills" to total("player_kills"),
                "deaths" to total("deaths"),
                "questsDone" to total("quests_done"),
            ),
            "stats" to listOf(
                mapOf("label" to "Survivors", "value" to Util.formatNumber(total("players")), "icon" to "👥"),
                mapOf("label" to "Zombies put down", "value" to Util.formatNumber(total("zombie_kills")), "icon" to "🧟"),
                mapOf("label" to "Players killed", "value" to Util.formatNumber(total("player_kills")), "icon" to "🔪"),
                mapOf("label" to "Deaths", "value" to Util.formatNumber(total("deaths")), "icon" to "🪦"),
                mapOf("label" to "Quests completed", "value" to Util.formatNumber(total("quests_done")), "icon" to "📜"),
                mapOf("label" to "Clans", "value" to Util.formatNumber(total("clans")), "icon" to "🛡️"),
            ),
            "leaderboards" to listOf(
                mapOf("title" to "Zombie Slayers", "unit" to "kills", "rows" to ranked(slayers)),
                mapOf("title" to "Highest Levels", "unit" to "level", "rows" to ranked(levels)),
            ),
            "recentKills" to recent.map { kill ->
                val victimType = kill["victim_type"]?.toString() ?: ""
                // Player victims use their stored name; any other type uses VICTIM_NAMES or falls
                // back to the title-cased type, and a missing type becomes an empty string first.
                val victim = if (victimType == "PLAYER") kill["victim_name"]
                    else VICTIM_NAMES[victimType] ?: "a ${Util.titleCase(victimType)}"
                // pvp is true only for PLAYER victims, and a killed_at that is missing or not a
                // Timestamp falls back to now, which timeAgo reports as just now.
                mapOf(
                    "killer" to kill["killer_name"],
                    "victim" to victim,
                    "pvp" to (victimType == "PLAYER"),
                    "weapon" to kill["weapon"]?.let { Util.titleCase(it.toString()) },
                    "when" to timeAgo((kill["killed_at"] as? Timestamp)?.time ?: System.currentTimeMillis()),
                )
            },
        )
    }.exceptionally { null }

    /** Cached for ten seconds, so page loads share one database read. */
    private fun databaseDataCached(): CompletableFuture<Map<String, Any?>?> {
        // A stored future younger than 10,000 ms is returned as is, even while it is still running
        // or if it finished with null. Otherwise a new query starts and is stored at once, before
        // it completes; calls at 0 ms and 9,999 ms share one query, and one at 10,000 ms starts
        // another.
        val now = System.currentTimeMillis()
        databaseCache?.let { (at, data) -> if (now - at < 10_000) return data }
        return databaseData().also { databaseCache = now to it }
    }

    /** Everything the home page shows: live state combined with the cached database figures. */
    fun homeData(): CompletableFuture<Map<String, Any?>> =
        live().thenCombine(databaseDataCached()) { live, database ->
            val online = live["online"] as List<*>
            // live stored tps as a one-decimal Double or null, and an empty joinAddress in the
            // config becomes null below.
            val tps = live["tps"] as Double?
            val joinAddress = config.joinAddress.ifEmpty { null }
            // tpsHealthy treats an unknown TPS as healthy and otherwise needs at least 18.0, so
            // 17.9 is the first failing value at one decimal; database is null when the read
            // failed or there is no database, and dev is true outside production per
            // FMLEnvironment.
            mapOf(
                "region" to config.region,
                "joinAddress" to joinAddress,
                "status" to mapOf(
                    "online" to online.size,
                    "max" to live["max"],
                    "players" to online,
                    "tps" to tps?.num(),
                    "tpsHealthy" to (tps == null || tps >= 18.0),
                    "uptime" to duration(System.currentTimeMillis() - startedAt),
                ),
                "world" to live["world"],
                "database" to database,
                "year" to Year.now().value,
                "dev" to !FMLEnvironment.production,
            )
        }

    /**
     * Only the canonical 8-4-4-4-12 hex layout, in either case, gets past playerCard's check, so
     * malformed text returns null before UUID.fromString is called.
     */
    private val UUID_PATTERN = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Sums the n column of rows whose victim_type is in types; e.g. ZOMBIE 3, PLAYER 1 and
     * ZOMBIE_VILLAGER 2 give 5 for the zombie set and 1 for PLAYER.
     */
    private fun countOf(byType: List<Map<String, Any?>>, types: Set<String>): Long =
        byType.filter { it["victim_type"] in types }.sumOf { long(it["n"]) }

    /**
     * One player's card: stats and clan. Null when the uuid is malformed, the player is unknown
     * or there is no database.
     */
    fun playerCard(uuid: String): CompletableFuture<Map<String, Any?>?> {
        if (!UUID_PATTERN.matches(uuid)) return CompletableFuture.completedFuture(null)
        val id = UUID.fromString(uuid)
        // The lower-cased set of online uuids is taken on the server thread first, then
        // thenCompose hands it to the database step, which lower-cases each member uuid before
        // looking it up.
        return onServer {
            Server.players().map { it.uuidString.lowercase() }.toSet()
        }.thenCompose { online ->
        inDatabase { c ->
            val player = rows(
                c,
                "SELECT name, level, deaths, nights_survived, playtime_seconds FROM players WHERE uuid = ?",
                id,
            ).firstOrNull() ?: return@inDatabase null
            // One count per victim type this player killed; the kills total below adds all of
            // them, so types other than players and zombies count too.
            val byType = rows(
                c,
                "SELECT victim_type, COUNT(*) AS n FROM kills WHERE killer_uuid = ? GROUP BY victim_type",
                id,
            )
            // Only the first clan row found is used, and a player without one gets clan null.
            val clan = rows(
                c,
                "SELECT c.id, c.tag, c.name, c.owner_uuid FROM clans c "
                    + "JOIN clan_members m ON m.clan_id = c.id WHERE m.uuid = ?",
                id,
            ).firstOrNull()?.let { row ->
                val members = rows(
                    c,
                    "SELECT m.uuid, m.name, COALESCE(p.level, 0) AS level FROM clan_members m "
                        + "LEFT JOIN players p ON p.uuid = m.uuid WHERE m.clan_id = ?",
                    row["id"],
                ).map { m ->
                    val memberUuid = "${m["uuid"]}"
                    // The online check lower-cases, but owner compares the member uuid with
                    // owner_uuid as exact text, case included.
                    mapOf(
                        "uuid" to memberUuid,
                        "name" to m["name"],
                        "level" to long(m["level"]),
                        "online" to (memberUuid.lowercase() in online),
                        "owner" to (memberUuid == "${row["owner_uuid"]}"),
                    )
                }.sortedWith(
                    MembersThenByName(
                        MembersThenByLevel(
                            MembersOnlineFirst<Map<String, Any?>>(),
                        ),
                    ),
                )
                // members arrive sorted online first, then highest level, then name ignoring case;
                // owner is the name of the first member flagged owner, or null. The clan's
                // zombieKills counts every zombie kill by anyone now in the clan, including kills
                // made before they joined.
                mapOf(
                    "tag" to row["tag"],
                    "name" to row["name"],
                    "owner" to members.firstOrNull { it["owner"] == true }?.get("name"),
                    "members" to members,
                    "online" to members.count { it["online"] == true },
                    "zombieKills" to long(
                        rows(
                            c,
                            "SELECT COUNT(*) AS n FROM kills WHERE victim_type IN $ZOMBIES "
                                + "AND killer_uuid IN (SELECT uuid FROM clan_members WHERE clan_id = ?)",
                            row["id"],
                        ).first()["n"],
                    ),
                )
            }
            // zombieKills lists the same types as ZOMBIES, and null deaths, nights or playtime
            // read as 0 through long.
            mapOf(
                "name" to player["name"],
                "level" to long(player["level"]),
                "clan" to clan,
                "playerKills" to countOf(byType, setOf("PLAYER")),
                "zombieKills" to countOf(byType, setOf("ZOMBIE", "ZOMBIE_VILLAGER")),
                "kills" to byType.sumOf { long(it["n"]) },
                "deaths" to long(player["deaths"]),
                "nightsSurvived" to long(player["nights_survived"]),
                "playtimeSeconds" to long(player["playtime_seconds"]),
            )
        }
        }
    }

    private fun plain(text: String): String = Text.plain(text)

    /** The cheapest single-item price for this item in the shop or at any dealer. */
    private fun priceOf(item: String): String? {
        // Combines the shop with every dealer's listings and keeps only single-item offers, a null
        // amount counting as one; e.g. a bandage for 12 in the shop and 10 at a dealer gives 10,
        // while bundles are ignored and an unsold item gives null.
        val economy = Economy.data
        val all = economy.shop + economy.dealers.values.flatMap { it.listings }
        val priced = all.filter { it.item == item && (it.amount ?: 1) == 1 }.map { it.price }
        return priced.minOrNull()?.toString()
    }

    /**
     * A guide entry: the use text is fixed by the caller, while name and price are looked up from
     * the game data each time.
     */
    private fun item(id: String, use: String): Map<String, String?> = mapOf(
        "name" to plain(GameItems.displayName(id)),
        "use" to use,
        "price" to priceOf(id),
    )

    /** A quest's rewards as one readable line: coins, XP, then items. */
    private fun rewardText(quest: Quests.Quest): String {
        // A quest without rewards gives an empty string. Example: 50 coins, no XP and 3 of
        // minecraft:iron_ingot give "50 coins, 3x iron ingot", because ids with a colon show the
        // part after it with underscores as spaces; other ids use the display name, and zero or
        // null coins and XP are left out.
        val rewards = quest.rewards ?: return ""
        val parts = buildList {
            rewards.coins?.takeIf { it > 0 }?.let { add("$it coins") }
            rewards.xp?.takeIf { it > 0 }?.let { add("$it XP") }
            rewards.items.orEmpty().forEach { reward ->
                val label = if (':' in reward.item) {
                    reward.item.substringAfter(':').replace('_', ' ')
                } else {
                    plain(GameItems.displayName(reward.item))
                }
                val amount = reward.amount ?: 1
                add((if (amount > 1) "${amount}x " else "") + label)
            }
        }
        return parts.joinToString(", ")
    }

    /** The guide's facts: item uses and prices, weapons, quest lines and jobs, services, dealers and unlocks. */
    private fun guideMap(): Map<String, Any?> {
        val economy = Economy.data
        val everyQuest = Quests.ids().mapNotNull(Quests::get)
        val lines = everyQuest.filter { it.starter }.map { start ->
            val steps = mutableListOf<Quests.Quest>()
            val seen = mutableSetOf<String>()
            var quest: Quests.Quest? = start
            // Each starter quest is followed through its next links into one line. seen stops the
            // walk at the first repeated id, so a cycle of quests cannot loop forever, and a next
            // id that Quests.get cannot resolve ends the line; steps are numbered from 1.
            while (quest != null && seen.add(quest.id)) {
                steps += quest
                quest = quest.next?.let(Quests::get)
            }
            steps.mapIndexed { i, q ->
                mapOf("step" to i + 1, "name" to q.name, "description" to q.description, "rewards" to rewardText(q))
            }
        }
        // The use texts below are written by hand, so they must be kept in step with how the items
        // behave in game.
        return mapOf(
            "medical" to listOf(
                item("bandage", "Right-click: heals 4 hearts and stops bleeding"),
                item("splint", "Right-click: sets a broken leg"),
                item("painkillers", "Right-click: Regeneration II for 10 seconds"),
                item("antibiotics", "Right-click: cures infection"),
                item("medkit", "Right-click: full health, stops bleeding, sets legs"),
                item("adrenaline", "Right-click: Speed II and Strength for 15s, then a crash"),
            ),
            "food" to listOf(
                item("water", "Drink: +35 thirst"),
                item("canteen", "4 sips of +20 thirst; right-click water to refill"),
                item("soda", "Drink: +25 thirst and a short speed boost"),
                item("energy_drink", "Drink: +15 thirst, Speed I for 60s, then a crash"),
                item("energy_bar", "Eat: food and Speed I for 30s"),
                item("canned_beans", "Eat: very filling"),
                item("canned_tuna", "Eat: the most filling can"),
                item("canned_peaches", "Eat: filling, and a little thirst"),
                item("canned_soup", "Eat: filling, and a little thirst"),
            ),
            "gear" to listOf(
                item("flare", "Throw: burns 30s and lures zombies within 32 blocks to it"),
                item("pipe_bomb", "Throw: beeps for 4s pulling zombies in, then explodes"),
                item("molotov", "Throw: sets everything within 3 blocks on fire for 6s"),
                item("flashlight", "Hold: night vision. At night the light draws zombies"),
                item("radio", "Right-click: time until nightfall or dawn, and the latest airdrop"),
                item("duct_tape", "Right-click: repairs the item in your off hand by 25%"),
            ),
            "traps" to listOf(
                item("barbed_wire", "Slows and hurts anything inside; can make players bleed"),
                item("landmine", "Explodes on the next thing that steps on it. One use, never breaks blocks"),
                item("bear_trap", "Holds whatever steps on it for 4s and hurts it. Re-arms itself"),
                item("motion_sensor", "Rings an alarm and warns you when zombies or strangers come near"),
            ),
            "building" to listOf(
                item("rusty_bars", "Bars that connect like iron bars"),
                item("reinforced_bars", "Thick prison bars"),
                item("chain_link_fence", "Wire mesh fencing"),
                item("barbed_fence", "Barbed wire strands (decoration)"),
                item("wooden_palisade", "A rough wooden fence"),
                item("scrap_fence", "A corrugated scrap metal fence"),
            ),
            "furniture" to listOf(
                item("wooden_chair", "Right-click to sit"),
                item("wooden_table", "A solid table"),
                item("workbench", "Right-click for a crafting grid"),
                item("street_lamp", "Two blocks tall, gives off light"),
                item("sandbags", "A quick solid wall"),
                item("oil_barrel", "A solid barrel"),
                item("sleeping_bag", "Decoration (beds don't work)"),
            ),
            "weapons" to Weapons.ALL.map { (kind, specs) ->
                val features = buildList {
                    // Features list stun seconds, bleed chance as a whole percentage (0.25 gives
                    // 25% bleed) and knockback, where 0.8 or more reads as big knockback and
                    // anything above 0 as knockback; a weapon with none shows a dash.
                    if (specs.stunSeconds > 0) add("stuns ${specs.stunSeconds}s")
                    if (specs.bleedChance > 0) add("${(specs.bleedChance * 100).roundToInt()}% bleed")
                    when {
                        specs.knockback >= 0.8 -> add("big knockback")
                        specs.knockback > 0 -> add("knockback")
                    }
                }
                // hearts halves damage, two health points to a heart, and num turns whole floating
                // results such as 4.0 into 4.
                mapOf(
                    "name" to plain(GameItems.displayName(kind)),
                    "damage" to specs.damage.num(),
                    "hearts" to (specs.damage / 2).num(),
                    "speed" to specs.speed.num(),
                    "special" to features.joinToString(", ").ifEmpty { "-" },
                    "description" to specs.description,
                    "price" to priceOf(kind),
                )
            },
            "quests" to mapOf(
                "lines" to lines,
                "jobs" to everyQuest.filter { it.board }.map {
                    // jobs are quests flagged board, kept apart from the starter lines, and total
                    // counts every quest id that Quests.get resolves.
                    mapOf("name" to it.name, "description" to it.description, "rewards" to rewardText(it))
                },
                "total" to everyQuest.size,
            ),
            "services" to mapOf(
                "doctor" to economy.services.doctorPrice,
                "repair" to economy.services.repairPricePerFull,
                "refillMinutes" to economy.lootChestRefillMinutes,
            ),
            "dealers" to economy.dealers.values.map { dealer -> mapOf("name" to dealer.name, "count" to dealer.listings.size) },
            "unlocks" to LevelUnlocks.all().map {
                mapOf("level" to it.level, "name" to it.name, "description" to it.description)
            },
        )
    }

    /** The guide's facts plus this server's join address. */
    fun guideData(): CompletableFuture<Map<String, Any?>> = onServer { guideMap() + ("address" to config.joinAddress) }

    /** Every loaded mod except Minecraft and NeoForge themselves. */
    fun mods(): List<Map<String, Any?>> = ModList.get().mods
        .filter { it.modId !in setOf("minecraft", "neoforge") }
        .map { mod ->
            mapOf(
                "name" to mod.displayName,
                "version" to mod.version.toString(),
                "description" to mod.description.trim().lineSequence().firstOrNull(),
                "url" to mod.modURL.map { it.toString() }.orElse(null),
                "authors" to mod.config.getConfigElement<Any>("authors").map { it.toString() }.orElse(null),
                "license" to mod.owningFile.license,
            )
        }
        .sortedWith(ModsByName())

    /**
     * The contributor names from LAST DAYS' own credits file, skipping blank lines, comments and
     * lines starting with '*'. Empty when the file is missing or unreadable.
     */
    private fun lastDaysContributors(): List<String> = try {
        // Looked up on the classpath from its root; lines are trimmed before the "*" and "#"
        // checks, so indented comments are dropped too.
        Site::class.java.getResourceAsStream("/resourcepacks/last_days/credits.txt")
            ?.bufferedReader()?.use { reader ->
                reader.readLines().map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("*") && !it.startsWith("#") }
            } ?: emptyList()
    } catch (ex: Exception) {
        emptyList()
    }

    /**
     * The finished credits map with the time it was built; it is reused for 600,000 ms, ten
     * minutes.
     */
    private var creditsCache: Pair<Long, Map<String, Any?>>? = null

    private fun creditsMap(): Map<String, Any?> {
        // Within ten minutes of the last build the stored map is returned unchanged; after that
        // everything, the mod list included, is rebuilt.
        creditsCache?.let { (at, data) -> if (System.currentTimeMillis() - at < 600_000) return data }
        // Read once so the list and its count always agree.
        val contributors = lastDaysContributors()
        val data = mapOf(
            "mods" to mods(),
            "plugins" to emptyList<Any?>(),
            "software" to listOf(
                mapOf("name" to "NeoForge", "authors" to "The NeoForged project", "description" to "The mod loader Decimated runs on", "url" to "https://neoforged.net"),
                mapOf("name" to "Minecraft", "authors" to "Mojang Studios", "description" to "The game itself", "url" to "https://www.minecraft.net"),
            ),
            "resourcePacks" to listOf(
                mapOf(
                    "name" to "LAST DAYS",
                    "authors" to "Kestrel, Marlow, Pinecone42, Quillan, RavenHart, Tundra and the LAST DAYS community",
                    "description" to "The post-apocalyptic 32x textures Decimated is built on, part of the Decimated mod",
                    "url" to "https://www.curseforge.com/minecraft/texture-packs/last-days",
                    "contributors" to contributors,
                    "contributorCount" to contributors.size,
                ),
            ),
            "inspiration" to listOf(
                mapOf("name" to "Decimation", "authors" to "Fennwick", "description" to "The zombie apocalypse mod that inspired this server: thirst, infection, scavenging and surviving the hordes"),
            ),
            "libraries" to listOf(
                mapOf("name" to "PostgreSQL & Ktorm", "description" to "Saves players, quests, loot and more", "url" to "https://www.ktorm.org"),
                mapOf("name" to "Kotlin", "description" to "The language Decimated is written in", "url" to "https://kotlinlang.org"),
                mapOf("name" to "Bun & Elysia", "description" to "The web server behind this site", "url" to "https://elysiajs.com"),
                mapOf("name" to "Handlebars", "description" to "This site's templates", "url" to "https://handlebarsjs.com"),
                mapOf("name" to "Ktor", "description" to "Each region's API and the live link to players' mods", "url" to "https://ktor.io"),
                mapOf("name" to "Javet", "description" to "Server scripts in JavaScript", "url" to "https://www.caoccao.com/Javet/"),
                mapOf("name" to "Tailwind CSS", "description" to "This site's styling", "url" to "https://tailwindcss.com"),
                mapOf("name" to "Google Fonts", "description" to "Black Ops One, Special Elite and Inter", "url" to "https://fonts.google.com"),
                mapOf("name" to "mc-heads.net", "description" to "Player heads on this site", "url" to "https://mc-heads.net"),
            ),
        )
        // Stamped after building, so the ten minutes run from when the data became ready.
        creditsCache = System.currentTimeMillis() to data
        return data
    }

    /**
     * Runs creditsMap on the Db.worker executor, although it makes no database query.
     */
    fun creditsData(): CompletableFuture<Map<String, Any?>> = CompletableFuture.supplyAsync({ creditsMap() }, Db.worker)
}
