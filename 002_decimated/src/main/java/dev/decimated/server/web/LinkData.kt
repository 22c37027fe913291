package dev.decimated.server.web

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.decimated.server.core.Log
import dev.decimated.server.core.Perms
import dev.decimated.server.core.Server
import dev.decimated.server.game.Areas
import dev.decimated.server.game.Clans
import dev.decimated.server.game.Conditions
import dev.decimated.server.game.Crates
import dev.decimated.server.game.GodMode
import dev.decimated.server.game.Graves
import dev.decimated.server.game.Homes
import dev.decimated.server.game.Infection
import dev.decimated.server.game.Performance
import dev.decimated.server.game.Places
import dev.decimated.server.game.PlayerStats
import dev.decimated.server.game.Quests
import dev.decimated.server.game.SafeZones
import dev.decimated.server.game.Waypoints
import dev.decimated.server.game.ZombieSpeed
import dev.decimated.server.game.playerName
import dev.decimated.server.game.uuidString
import dev.decimated.soldier.SoldierEntity
import kotlin.math.roundToInt
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.npc.Villager

/** Builds the JSON payloads for linked players: per-player snapshots, the online roster,
 *  safe zones and areas.
 */
object LinkData {
    private val gson = Gson()

    /** Cache for [npcs], rebuilt at most once a second. */
    private var npcsAt = 0L
    private var npcsCache = JsonArray()

    /** Whether this player is online and an admin. */
    fun isAdmin(uuid: String): Boolean = Server.player(uuid)?.let(Perms::isAdmin) ?: false

    /** The player's snapshot as a JSON string, or "null" if they're offline. */
    fun snapshot(uuid: String): String {
        // For an offline player the literal JSON text "null" is returned, not an empty object.
        val sp = Server.player(uuid) ?: return "null"
        val clan = Clans.of(uuid)
        val admin = Perms.isAdmin(sp)

        val o = JsonObject()
        // world the player is actually in
        o.addProperty("world", Server.levelName(sp.level()))
        // served from Homes' cache
        Homes.cached(uuid)?.let {
            // With no cached home, the key is written as JSON null rather than left out.
            o.add("home", JsonObject().apply {
                addProperty("world", it.world); addProperty("x", it.x)
                addProperty("y", it.y); addProperty("z", it.z)
            })
        } ?: o.add("home", null)

        // the player's graves
        o.add("graves", gson.toJsonTree(Graves.of(sp.playerName)))
        // the player's waypoints
        o.add("waypoints", Waypoints.json(uuid))
        // every live airdrop crate, with the minutes left rounded up
        val drops = JsonArray()
        for (c in Crates.drops()) drops.add(JsonObject().apply {
            addProperty("world", c.world); addProperty("x", c.x); addProperty("y", c.y); addProperty("z", c.z)
            // Adding 59_999 before dividing by 60_000 rounds up, so 61_000 ms left gives 2 and 1
            // ms gives 1. An expired crate would give a negative count, which maxOf clamps to 0.
            addProperty("minutesLeft", maxOf(0L, (c.expiresAt - System.currentTimeMillis() + 59_999) / 60_000))
        })
        o.add("airdrops", drops)

        val safe = SafeZones.status(uuid)
        o.addProperty("safeZone", safe.zone)
        // round the countdown up to whole seconds, in ms
        o.addProperty("protectionMs", kotlin.math.ceil(safe.protectionMs / 1000.0).toLong() * 1000)
        o.addProperty("protectionEnded", safe.endedReason)

        // online clan members, excluding the player themself
        val mates = JsonArray()
        if (clan != null) for (p in Server.players()) {
            // Skipping the player keeps them out of their own clanmates list.
            if (p == sp) continue
            val pc = Clans.of(p.uuidString) ?: continue
            if (pc.id != clan.id) continue
            mates.add(JsonObject().apply {
                addProperty("uuid", p.uuidString)
                addProperty("name", p.playerName)
                addProperty("world", Server.levelName(p.level()))
                addProperty("x", p.x.roundToInt()); addProperty("y", p.y.roundToInt()); addProperty("z", p.z.roundToInt())
            })
        }
        o.add("clanmates", mates)

        val stats = PlayerStats.get(uuid)
        // Missing stats still write these keys, as JSON null, so every snapshot has the same keys.
        o.addProperty("kills", stats?.kills)
        o.addProperty("deaths", stats?.deaths)
        o.addProperty("coins", stats?.coins)

        if (clan != null) {
            o.add("clan", JsonObject().apply { addProperty("tag", clan.tag); addProperty("name", clan.name) })
        } else {
            o.add("clan", null)
        }

        o.add("quests", gson.toJsonTree(Quests.tracker(uuid)))

        // conditions: thirst, infection, bleeding, broken leg
        o.addProperty("thirst", Conditions.thirst(uuid).roundToInt())
        val info = Infection.info(uuid)
        o.addProperty("infected", info.infected)
        o.addProperty("infectionStage", info.stage)
        // rounded to two decimals
        o.addProperty("infectionProgress", (info.progress * 100).roundToInt() / 100.0)
        o.addProperty("bleeding", Conditions.isBleeding(uuid))
        o.addProperty("brokenLeg", Conditions.hasBrokenLeg(uuid))

        o.addProperty("admin", admin)
        // The npcs, god and server fields appear only for admins.
        if (admin) {
            o.add("npcs", npcs())           // soldiers and custom-named villagers
            o.addProperty("god", GodMode.isGod(sp))
            val rt = Runtime.getRuntime()
            o.add("server", JsonObject().apply {
                // When tps is unknown the key is still written, as JSON null. Values keep one
                // decimal, so 19.96 becomes 20.0.
                Performance.tps()?.let { addProperty("tps", (it * 10).roundToInt() / 10.0) } ?: add("tps", null)
                addProperty("mspt", (Performance.mspt() * 10).roundToInt() / 10.0)
                // Bytes are converted to MiB with integer division, so the result rounds down.
                addProperty("memoryMb", (rt.totalMemory() - rt.freeMemory()) / 1_048_576)
                addProperty("maxMemoryMb", rt.maxMemory() / 1_048_576)
                addProperty("zombies", ZombieSpeed.zombieCount)
                // Only the overworld is counted here, while npcs() scans every level.
                addProperty("entities", Server.overworld.allEntities.count())
                addProperty("debug", Log.debug)
            })
        }
        return o.toString()
    }

    /** The online players and the player limit, as JSON. */
    fun roster(): String {
        // Players are ordered by level, highest first, and ties are broken by name ignoring case.
        val players = JsonArray()
        // sort by level (desc) then name
        Server.players()
            .sortedWith(compareByDescending<ServerPlayer> { it.experienceLevel }.thenBy { it.playerName.lowercase() })
            .forEach { p ->
            players.add(JsonObject().apply {
                addProperty("uuid", p.uuidString)
                addProperty("name", p.playerName)
                   addProperty("level", p.experienceLevel)
                addProperty("clan", Clans.of(p.uuidString)?.tag)
                addProperty("kills", PlayerStats.get(p.uuidString)?.kills)
                })
        }
        return JsonObject().apply {
            addProperty("max", Server.mc.maxPlayers)
            add("players", players)
        }.toString()
    }

    /** All configured safe zones, each serialised as a circle (centre x/z and radius) so it needs
     *  no Minecraft geometry types. */
    fun zones(): String {
        val arr = JsonArray()
        for (sz in SafeZones.getZones()) arr.add(JsonObject().apply {
            // When Places has no entry for the zone, the raw zone name is used.
            addProperty("name", Places.find(sz.name)?.title ?: sz.name)
            addProperty("world", sz.world)
            val (x, z, radius) = SafeZones.circleOf(sz)
            addProperty("shape", "circle"); addProperty("x", x); addProperty("z", z); addProperty("radius", radius)
        })
        return arr.toString()
    }

    /** Building areas as simple circles. */
    fun areas(): String {
        val arr = JsonArray()
        for (a in Areas.areas) arr.add(JsonObject().apply {
            // Areas reuse the safe-zone circle conversion, so both payloads share one shape
            // format.
            val (x, z, radius) = SafeZones.circleOf(a.shape)
            addProperty("id", a.id); addProperty("name", a.title); addProperty("kind", a.kind)
            addProperty("world", a.world); addProperty("x", x); addProperty("z", z); addProperty("radius", radius)
        })
        return arr.toString()
    }

    /**
     * Soldiers and custom-named villagers across all worlds as a JSON array, rebuilt at most once a second.
     * Each carries a `kind` (the soldier's role, or "npc" for villagers), its name, world and x/z position.
     */
    private fun npcs(): JsonArray {
        val now = System.currentTimeMillis()
        // Inside the one-second window every caller gets the same cached array object. Since
        // npcsAt starts at 0, the first call always rebuilds.
        if (now - npcsAt < 1000) return npcsCache
        val arr = JsonArray()
        for (world in Server.mc.allLevels) {
            val worldKey = Server.levelName(world)
            for (e in world.allEntities) {
                // The `continue` in the else branch skips every entity that is neither a soldier
                // nor a villager with a custom name.
                val kind = when {
                    e is SoldierEntity -> e.role
                    e is Villager && e.hasCustomName() -> "npc"
                    else -> continue
                }
                // A soldier without a custom name gets an empty name. The regex removes each §
                // together with the character after it.
                val name = e.customName?.string?.replace(Regex("§."), "") ?: ""
                arr.add(JsonObject().apply {
                    addProperty("kind", kind)
                    addProperty("name", name)          // custom name, §-codes stripped
                    addProperty("world", worldKey)
                    addProperty("x", e.x)
                    addProperty("z", e.z)
                })
            }
        }
        // The time is taken after the scan, so the one-second window counts from when the rebuild
        // finished.
        npcsAt = System.currentTimeMillis()
        npcsCache = arr
        return arr
    }
}
