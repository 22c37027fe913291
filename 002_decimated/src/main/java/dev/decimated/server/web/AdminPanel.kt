/*
 * Turns live server state and database rows into JSON for an admin editor, and carries out the
 * actions that editor sends. data() reads the world in a single call and returns its result, while
 * players() and player() hand their database reads to Db.async and deliver the JSON through the
 * reply callback. act() picks a branch from the prefix or exact name of the "action" field and
 * always answers with the ok/message object that answer() builds, either directly or from inside a
 * later callback. Within data(), one soldier map and one NPC scan are gathered first and reused by
 * several sections, so the counts and lists in one payload agree.
 */
package dev.decimated.server.web

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.decimated.server.core.Server
import dev.decimated.server.core.Time
import dev.decimated.server.db.Db
import dev.decimated.server.game.Clans
import dev.decimated.server.game.Conditions
import dev.decimated.server.game.Crates
import dev.decimated.server.game.Infection
import dev.decimated.server.game.LootChests
import dev.decimated.server.game.Npcs
import dev.decimated.server.game.Places
import dev.decimated.server.game.PlayerStats
import dev.decimated.server.game.Profiles
import dev.decimated.server.game.Quests
import dev.decimated.server.game.SafeZones
import dev.decimated.server.game.Soldiers
import dev.decimated.server.game.Waypoints
import dev.decimated.server.game.getPlayerName
import dev.decimated.server.game.getUuidString
import dev.decimated.soldier.SoldierEntity
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.npc.Villager
import net.minecraft.world.level.levelgen.Heightmap
import java.util.UUID

/** What the admin editor reads, and the actions it can run on the server. */
object AdminPanel {

    // Strips § colour codes; the editor shows plain text.
    private fun clean(text: String?): String = text?.replace(Regex("§."), "").orEmpty()

    /** Everything the editor shows: places, NPCs, loot crates, clans, quests and the world's state. */
    fun data(): JsonObject {
        // A map from a post key to the soldiers that post has out. It is looked up with
        // Soldiers.key("place", id) for each place and with the wild post's key further down, so
        // the lookups only match if those keys are built the same way.
        val all = Soldiers.all()
        // One scan of every level, pairing each entity with its level's name. Only soldiers and
        // villagers that have a custom name are kept. The place counts and the "npcs" array both
        // reuse this list, so the two agree.
        val npcEntities = Server.mc.allLevels.flatMap { level ->
            level.allEntities
                .filter { it is SoldierEntity || (it is Villager && it.hasCustomName()) }
                .map { Server.levelName(level) to it }
        }

        val places = JsonArray().apply {
            Places.all.forEach { place ->
                add(JsonObject().apply {
                    // The world name is checked before the shape because a shape holds only
                    // coordinates. The same x, y, z in another world must not count as inside.
                    fun inside(world: String, px: Double, py: Double, pz: Double) =
                        world == place.world && place.shape.contains(px, py, pz)

                    // Whatever the place's shape is, the editor gets a centre x, z and a radius
                    // from circleOf, plus the describe() text beneath.
                    val (x, z, radius) = SafeZones.circleOf(place.shape)
                    addProperty("id", place.id)
                    addProperty("title", place.title)
                    addProperty("kind", place.kind)
                    addProperty("safe", place.safe)
                    addProperty("world", place.world)
                    addProperty("x", x)
                    addProperty("z", z)
                    addProperty("radius", radius)
                    // Ground height at the centre.
                    addProperty("y", groundY(place.world, x, z))
                    addProperty("shape", place.shape.describe())
                    addProperty("sound", place.sound?.let { SafeZones.describeSound(it) })

                    // A place may have no post. Then soldiersOn is false, the count is 0 and
                    // outfit is false.
                    val post = Soldiers.posts().firstOrNull { it.key == Soldiers.key("place", place.id) }
                    addProperty("soldiersOn", post?.enabled ?: false)
                    addProperty("soldiers", post?.count ?: 0)
                    // This counts the soldiers assigned to this place's post wherever they stand,
                    // not the soldiers inside the shape.
                    addProperty("soldiersHere", all[Soldiers.key("place", place.id)]?.size ?: 0)
                    addProperty("outfit", post?.outfit != null)

                    // Who is standing in it right now, and which NPCs are in it.
                    val here = Server.players().filter { p ->
                        inside(Server.levelName(p.level()), p.x, p.y, p.z)
                    }
                    // Each entry in playerNames matches one player counted here, in the same
                    // order.
                    addProperty("players", here.size)
                    add("playerNames", JsonArray().apply { here.forEach { add(it.getPlayerName()) } })
                    // Soldiers are left out, so only named villagers inside the shape count as
                    // NPCs here.
                    addProperty("npcs", npcEntities.count { (world, e) ->
                        e !is SoldierEntity && inside(world, e.x, e.y, e.z)
                    })
                    // Crate coordinates are whole blocks, and +0.5 tests the block's centre. For
                    // example, a crate at 10, 64, -3 is tested at 10.5, 64.5, -2.5.
                    addProperty("crates", LootChests.all().count { chest ->
                        inside(chest.world, chest.x + 0.5, chest.y + 0.5, chest.z + 0.5)
                    })
                })
            }
        }

        // One object per entry of npcEntities. Soldier-only and villager-only fields are added
        // only for that kind.
        val npcs = JsonArray().apply {
            npcEntities.forEach { (world, entity) ->
                add(JsonObject().apply {
                    addProperty("uuid", entity.stringUUID)
                    // Soldiers report their role; named villagers all report the fixed "npc".
                    addProperty("kind", if (entity is SoldierEntity) entity.role else "npc")
                    // When there is no custom name, clean() gives "" rather than null.
                    addProperty("name", clean(entity.customName?.string))
                    addProperty("world", world)
                    addProperty("x", entity.x)
                    addProperty("y", entity.y)
                    addProperty("z", entity.z)
                    (entity as? LivingEntity)?.let {
                        // Only living entities get health fields. Both kinds kept in npcEntities
                        // qualify.
                        addProperty("health", it.health)
                        addProperty("maxHealth", it.maxHealth)
                    }
                    if (entity is SoldierEntity) {
                        // The post string keeps the part after the first colon, so "place:gate"
                        // gives "gate". An empty result, as from "" or "place:", is sent as null.
                        // A string with no colon is sent whole.
                        addProperty("post", entity.post.substringAfter(':').ifEmpty { null })
                        // The gun field and the main hand are read separately, so the editor can
                        // show a soldier that owns a gun but holds nothing.
                        addProperty("gun", if (entity.gun.isEmpty) null else clean(entity.gun.hoverName.string))
                        addProperty("gunOut", !entity.mainHandItem.isEmpty)
                        addProperty("alwaysArmed", entity.alwaysArmed)
                        addProperty("mortal", entity.mortal)
                    }
                    // Villagers add their Npcs type, movement mode and radius, and the home spot
                    // their movement is measured from.
                    if (entity is Villager) {
                        val movement = Npcs.movement(entity)
                        addProperty("type", Npcs.kindId(entity))
                        addProperty("move", movement.mode)
                        addProperty("radius", movement.radius)
                        val home = Npcs.home(entity)
                        addProperty("homeX", home.x)
                        addProperty("homeY", home.y)
                        addProperty("homeZ", home.z)
                    }
                })
            }
        }

        // One object per loot crate. The refill timing and title come from LootChests, not from
        // the chest record.
        val chests = JsonArray().apply {
            LootChests.all().forEach { chest ->
                add(JsonObject().apply {
                    addProperty("key", chest.key)
                    addProperty("type", chest.category)
                    addProperty("title", clean(LootChests.title(chest)))
                    addProperty("model", LootChests.model(chest.key))
                    addProperty("yaw", chest.yaw)
                    addProperty("world", chest.world)
                    addProperty("x", chest.x)
                    addProperty("y", chest.y)
                    addProperty("z", chest.z)
                    addProperty("lastFilled", chest.lastFilled)
                    // The milliseconds left until this crate refills, as LootChests computes them.
                    addProperty("refillInMs", LootChests.refillInMs(chest))
                    addProperty("stacks", chest.items.size)
                    // This is true while a menu is attached to the chest record, which the editor
                    // shows as open.
                    addProperty("open", chest.menu != null)
                })
            }
        }

        // Each clan is listed with all its members. A member counts as online when Server.player
        // finds their uuid.
        val clans = JsonArray().apply {
            Clans.list().forEach { clan ->
                add(JsonObject().apply {
                    addProperty("id", clan.id)
                    addProperty("name", clan.name)
                    addProperty("tag", clan.tag)
                    addProperty("owner", clan.ownerUuid)
                    add("members", JsonArray().apply {
                        clan.members.forEach { m ->
                            add(JsonObject().apply {
                                addProperty("uuid", m.uuid)
                                addProperty("name", m.name)
                                // The join time is sent as epoch milliseconds.
                                addProperty("joined", m.joinedAt.toEpochMilli())
                                addProperty("online", Server.player(m.uuid) != null)
                            })
                        }
                    })
                })
            }
        }

        val quests = JsonArray().apply {
            // A quest id that Quests.get no longer resolves is skipped, not sent as an empty
            // entry.
            Quests.ids().forEach { id ->
                Quests.get(id)?.let { q ->
                    add(JsonObject().apply {
                        addProperty("id", q.id)
                        addProperty("name", q.name)
                        addProperty("description", q.description)
                        addProperty("amount", q.objective.amount)
                    })
                }
            }
        }

        // The runtime and overworld are fetched once for the world block below; day and time are
        // read from the overworld only.
        val runtime = Runtime.getRuntime()
        val overworld = Server.mc.overworld()
        return JsonObject().apply {
            add("places", places)
            add("npcs", npcs)
            // Type and category ids are sent as plain string arrays for the editor's pickers.
            add("npcTypes", JsonArray().also { a -> Npcs.ids().forEach(a::add) })
            add("chests", chests)
            add("chestTypes", JsonArray().also { a -> LootChests.categories().forEach(a::add) })
            addProperty("refillMinutes", LootChests.refillMinutes())
            add("clans", clans)
            // The member cap the editor shows is the fixed number 8 in this payload.
            addProperty("maxClanMembers", 8)
            add("quests", quests)

            val world = JsonObject().apply {
                // The day is counted from 1. A dayTime below one day's ticks gives day 1. A
                // dayTime of exactly one day's ticks gives day 2 with time 0.
                addProperty("day", overworld.dayTime / Time.TICKS_PER_DAY + 1)
                addProperty("time", overworld.dayTime % Time.TICKS_PER_DAY)
                addProperty("raining", overworld.isRaining)
                addProperty("thundering", overworld.isThundering)
                addProperty("players", Server.players().size)
                addProperty("maxPlayers", Server.mc.maxPlayers)
                // The average tick time converted from nanoseconds to milliseconds, as a fraction.
                addProperty("mspt", Server.mc.averageTickTimeNanos / 1e6)
                // Used heap is total minus free, in MiB (1048576 = 1024 × 1024). For example, 3
                // GiB total with 1 GiB free gives 2048.
                addProperty("memoryMb", (runtime.totalMemory() - runtime.freeMemory()) / 1048576)
                addProperty("maxMemoryMb", runtime.maxMemory() / 1048576)
                // This walks every entity of every level again, here for the total, and once more
                // below for the zombie count.
                addProperty("entities", Server.mc.allLevels.sumOf { it.allEntities.count() })
                addProperty("zombies", Server.mc.allLevels.sumOf { l ->
                    l.allEntities.count { it is Zombie }
                })
                // This is the number of loot crates. Airdrops come from Crates.drops() and are
                // counted separately.
                addProperty("crates", LootChests.all().size)
                addProperty("airdrops", Crates.drops().size)
                // The wild post's enabled flag and count are the configured maximum. wildNow is
                // how many of its soldiers are out right now.
                val wildPost = Soldiers.wild()
                addProperty("wildOn", wildPost.enabled)
                addProperty("wildMax", wildPost.count)
                addProperty("wildNow", all[wildPost.key]?.size ?: 0)
                // One entry per known setting, with its current value read live and the bounds and
                // step the editor's slider uses.
                add("wildSettings", JsonArray().apply {
                    Soldiers.WILD_SETTINGS.forEach { (name, s) ->
                        add(JsonObject().apply {
                            addProperty("name", name)
                            addProperty("value", Soldiers.wildSetting(name))
                            addProperty("min", s.min)
                            addProperty("max", s.max)
                            addProperty("step", s.step)
                            addProperty("about", s.about)
                        })
                    }
                })
                // Each soldier the wild post has out, or an empty array when it has none.
                add("wildOut", JsonArray().apply {
                    (all[wildPost.key] ?: emptyList()).forEach { s ->
                        add(JsonObject().apply {
                            addProperty("uuid", s.stringUUID)
                            addProperty("role", s.role)
                            addProperty("name", clean(s.customName?.string))
                            addProperty("world", Server.levelName(s.level()))
                            addProperty("x", s.x)
                            addProperty("y", s.y)
                            addProperty("z", s.z)
                            addProperty("health", s.health)
                            addProperty("maxHealth", s.maxHealth)
                            addProperty("gun", if (s.gun.isEmpty) null else clean(s.gun.hoverName.string))
                        })
                    }
                })
            }
            add("world", world)
        }
    }

    /** Up to 500 players, most recently seen first, with the ones online put before the rest. */
    fun players(reply: (JsonObject) -> Unit) {
        // A snapshot of who is on when the call is made, as uuid to name. A player who joins while
        // the query runs is still listed as offline.
        val online = Server.players().associate { it.getUuidString() to it.getPlayerName() }
        // The query runs in the first lambda. Its JsonArray is passed to the second lambda, which
        // does the sorting and the reply.
        Db.async("Loading players for the Editor", {
            it.useConnection { c ->
                c.prepareStatement("""
                    SELECT p.uuid, p.name, p.level, p.highest_level, p.balance, p.deaths,
                           p.playtime_seconds, p.first_seen, p.last_seen,
                           p.nights_survived, p.times_infected, p.longest_life_seconds,
                           p.current_life_seconds, p.coins_earned, p.bandages_used,
                           p.medicine_used, p.drinks_drunk, p.cans_eaten,
                           p.legs_broken, p.times_bled,
                           (SELECT COUNT(*) FROM kills k WHERE k.killer_uuid = p.uuid AND k.victim_type = 'PLAYER') AS player_kills,
                           (SELECT COUNT(*) FROM kills k WHERE k.killer_uuid = p.uuid AND k.victim_type <> 'PLAYER') AS zombie_kills
                    FROM players p ORDER BY p.last_seen DESC LIMIT 500
                """.trimIndent()).use { s ->
                    s.executeQuery().use { r ->
                        val out = JsonArray()
                        // Rows arrive already ordered by last_seen, newest first, and capped at
                        // 500 by the query.
                        while (r.next()) {
                            out.add(JsonObject().apply {
                                val uuid = r.getString("uuid")
                                addProperty("uuid", uuid)
                                addProperty("name", r.getString("name"))
                                // This flag comes from the snapshot above, not from the database.
                                addProperty("online", uuid in online)
                                // Counters read as int are listed here, and the columns read as
                                // long follow, including the two kill counts from the subqueries.
                                // Each JSON key is the column name.
                                listOf("level", "highest_level", "deaths", "nights_survived",
                                    "times_infected", "bandages_used", "medicine_used",
                                    "drinks_drunk", "cans_eaten", "legs_broken", "times_bled")
                                    .forEach { addProperty(it, r.getInt(it)) }
                                // A missing row never happens here; each listed column is read for
                                // every row returned.
                                listOf("balance", "playtime_seconds", "longest_life_seconds",
                                    "current_life_seconds", "coins_earned", "player_kills",
                                    "zombie_kills").forEach { addProperty(it, r.getLong(it)) }
                                // A null timestamp becomes a JSON null instead of a number.
                                addProperty("first_seen", r.getTimestamp("first_seen")?.time)
                                addProperty("last_seen", r.getTimestamp("last_seen")?.time)
                            })
                        }
                        out
                    }
                }
            }
        }, { players ->
            // Online first, then by last seen (the query already ordered that way).
            val sorted = JsonArray().apply {
                // Two filtering passes keep the query's last_seen order inside each group. For
                // example, online A, offline B and online C come out as A, C, B.
                players.filter { it.asJsonObject["online"].asBoolean }.forEach(::add)
                players.filter { !it.asJsonObject["online"].asBoolean }.forEach(::add)
            }
            // The editor gets one object with a single "players" array.
            reply(JsonObject().apply { add("players", sorted) })
        })
    }

    /** One player's state: live numbers if they are on, their quests and waypoints from the
     *  database if they are not. */
    fun player(uuid: String, reply: (JsonObject) -> Unit) {
        // The branch is chosen by whether the player is on right now. Only the online branch sends
        // "now"; the offline reply has no such key.
        val online = Server.player(uuid)
        val now = JsonObject()
        if (online != null) {
            now.addProperty("health", online.health)
            now.addProperty("maxHealth", online.maxHealth)
            now.addProperty("food", online.foodData.foodLevel)
            // Thirst, infection, bleeding and leg state are looked up by uuid in their own game
            // systems, not read from the player entity.
            now.addProperty("thirst", Conditions.thirst(uuid))
            val zombie = Infection.info(uuid)
            now.addProperty("infected", zombie.infected)
            now.addProperty("infectionStage", zombie.stage)
            now.addProperty("bleeding", Conditions.isBleeding(uuid))
            now.addProperty("brokenLeg", Conditions.hasBrokenLeg(uuid))
            // The game mode's enum name, for example SURVIVAL.
            now.addProperty("gameMode", online.gameMode.gameModeForPlayer.name)
            val where = online.level()
            now.addProperty("world", Server.levelName(where))
            now.addProperty("x", online.x)
            now.addProperty("y", online.y)
            now.addProperty("z", online.z)
            // The connection's current latency as the server sees it.
            now.addProperty("ping", online.connection.latency())
            now.addProperty("xpLevel", online.experienceLevel)
            // The clan is sent as "name [tag]", or null when the player is in none.
            now.addProperty("clan", Clans.of(uuid)?.let { "${it.name} [${it.tag}]" })
            val active = JsonArray().apply {
                Quests.active(uuid).forEach { a ->
                    add(JsonObject().apply {
                        addProperty("id", a.quest.id)
                        addProperty("name", a.quest.name)
                        addProperty("progress", a.progress)
                        addProperty("amount", a.quest.objective.amount)
                    })
                }
            }
            // Completed quests are sent as bare ids, active ones as objects with progress.
            val finished = JsonArray().apply { Quests.completed(uuid).forEach { add(it.id) } }
            reply(JsonObject().apply {
                add("now", now)
                add("active", active)
                add("completed", finished)
                // Waypoints come from the live Waypoints state, not the database.
                add("waypoints", Waypoints.json(uuid))
            })
            // This return keeps the database branch from also replying for an online player.
            return
        }
        // Off the server: the quests and waypoints come from the database.
        Db.async("Loading a player's quests", {
            it.useConnection { c ->
                val questRows = c.prepareStatement(
                    "SELECT quest_id, progress, completed FROM quest_progress WHERE uuid = ?::uuid"
                ).use { s ->
                    s.setString(1, uuid)
                    // One pass over the rows fills both arrays.
                    s.executeQuery().use { r ->
                        val active = JsonArray()
                        val completed = JsonArray()
                        while (r.next()) {
                            val id = r.getString("quest_id")
                            // Completed rows add only their id. Every other row becomes an object
                            // shaped like the online branch's active entries.
                            if (r.getBoolean("completed")) completed.add(id)
                            else active.add(JsonObject().apply {
                                addProperty("id", id)
                                // When the quest is no longer defined, its id stands in for the
                                // name and the amount falls back to 1.
                                addProperty("name", Quests.get(id)?.name ?: id)
                                addProperty("progress", r.getInt("progress"))
                                addProperty("amount", Quests.get(id)?.objective?.amount ?: 1)
                            })
                        }
                        // The pair goes out of the use block so the statement is closed before the
                        // waypoint query runs.
                        active to completed
                    }
                }
                // Waypoints are ordered by id, so they come in a stable order for the editor.
                val waypoints = c.prepareStatement(
                    "SELECT id, name, world, x, y, z, color FROM waypoints WHERE uuid = ?::uuid ORDER BY id"
                ).use { s ->
                    s.setString(1, uuid)
                    s.executeQuery().use { r ->
                        val out = JsonArray()
                        while (r.next()) out.add(JsonObject().apply {
                            addProperty("id", r.getLong("id"))
                            addProperty("name", r.getString("name"))
                            addProperty("world", r.getString("world"))
                            addProperty("x", r.getDouble("x"))
                            addProperty("y", r.getDouble("y"))
                            addProperty("z", r.getDouble("z"))
                            addProperty("color", r.getInt("color"))
                        })
                        out
                    }
                }
                // The Triple is taken apart in the callback below into active, completed and
                // waypoints.
                Triple(questRows.first, questRows.second, waypoints)
            }
        }, { (active, completed, waypoints) ->
            reply(JsonObject().apply {
                add("active", active)
                add("completed", completed)
                add("waypoints", waypoints)
            })
        })
    }

    /** Runs one editor action and answers with whether it worked and a message. */
    fun act(admin: String, data: JsonElement?, reply: (JsonObject) -> Unit) {
        // A field's value as text, or null when it is missing or not a plain value.
        fun str(o: JsonObject, key: String): String? = o.get(key)?.takeIf { it.isJsonPrimitive }?.asString

        // Input that is not an object, or has no plain "action" value, gets the same "Nothing to
        // do." answer.
        val o = data as? JsonObject ?: return reply(answer(false, "Nothing to do."))
        val action = str(o, "action") ?: return reply(answer(false, "Nothing to do."))
        // This is the admin's in-game player, or null when they are not on. Only the actions that
        // open a menu, move an NPC to them or spawn near them check it.
        val player = Server.player(admin)

        when {
            // Every chest.* action first needs the crate named by "key". An unknown key answers
            // "gone" before any action name is checked.
            action.startsWith("chest.") -> {
                val chest = str(o, "key")?.let(LootChests::find)
                    ?: return reply(answer(false, "That loot crate is gone."))
                // One reply is sent with whichever answer the inner when picks. The also blocks
                // build the answer first, then do the change, and only then is the reply sent.
                reply(when (action) {
                    "chest.refill" -> answer(true, "Refilled it with ${LootChests.refill(chest)} item stack(s).")
                    "chest.empty" -> answer(true, "Emptied it.").also { LootChests.empty(chest) }
                    "chest.ready" -> answer(true, "No cooldown: it refills the next time someone opens it.").also {
                        // The cooldown is cleared so the next open refills the crate.
                        LootChests.makeReady(chest)
                    }
                    "chest.remove" -> answer(true, "Removed the ${chest.category} loot crate.").also {
                        // The crate's category is read for the message before the removal.
                        LootChests.remove(chest)
                    }
                    "chest.info" -> answer(true, "").also { result ->
                        val stacks = JsonArray()
                        // Each stack is sent with its registry id, its cleaned display name and
                        // its count. The list is added to the answer object under "items".
                        LootChests.contents(chest).forEach { stack ->
                            stacks.add(JsonObject().apply {
                                // The item's registry key as text, for example minecraft:bread.
                                addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString())
                                addProperty("name", clean(stack.hoverName.string))
                                addProperty("count", stack.count)
                            })
                        }
                        // The empty message and the items go back together in one answer.
                        result.add("items", stacks)
                    }
                    // Opens it without refilling it or counting toward quests.
                    "chest.open" -> {
                        // This return leaves act itself, so the outer reply is never sent and only
                        // one answer goes out.
                        if (player == null) return reply(answer(false, "You're not in game."))
                        // The admin opens the crate directly, without the usual refill or quest
                        // credit.
                        LootChests.openAsAdmin(player, chest)
                        // The message names the crate's category so the admin sees which crate
                        // opened.
                        answer(true, "Opened the ${chest.category} loot crate (no refill, no quest progress).")
                    }
                    else -> answer(false, "Unknown action.")
                })
            }

            action.startsWith("npc.") -> {
                // A missing uuid or one that does not parse both answer "No such NPC.";
                // runCatching turns a parse failure into null.
                val uuid = str(o, "uuid")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                    ?: return reply(answer(false, "No such NPC."))
                // Look for it in every level.
                val entity = Server.mc.allLevels.firstNotNullOfOrNull { it.getEntity(uuid) }
                    ?: return reply(answer(false, "That NPC isn't loaded (or is gone)."))
                // This is the same test data() uses, so only entities the editor lists can be
                // acted on.
                if (entity !is SoldierEntity && !(entity is Villager && entity.hasCustomName()))
                    return reply(answer(false, "That isn't an NPC."))
                // Unnamed soldiers are called "NPC" in the messages.
                val name = clean(entity.customName?.string).ifEmpty { "NPC" }
                when (action) {
                    "npc.remove" -> {
                        // The entity is removed at once. The message then differs for soldiers
                        // whose mortal flag is false.
                        entity.discard()
                        reply(answer(true, if (entity is SoldierEntity && !entity.mortal)
                            "Removed $name (its post sends another while it's short: lower the number or turn it off)."
                        else "Removed $name."))
                    }
                    "npc.use" -> {
                        if (player == null) return reply(answer(false, "You're not in game."))
                        // Npcs.use reports whether a menu opened. Soldiers never reach it and
                        // always get "has no menu".
                        reply(if (entity is Villager && Npcs.use(entity, player)) answer(true, "Opened $name's menu.")
                            else answer(false, "$name has no menu."))
                    }
                    "npc.inventory" -> {
                        if (player == null) return reply(answer(false, "You're not in game."))
                        // Only a Mob has the equipment slots the inventory view edits.
                        if (entity !is Mob)
                            return reply(answer(false, "$name has nothing to wear."))
                        // The menu opens for the admin and shows what this entity wears and
                        // carries.
                        EditorInventory.entity(player, entity)
                        reply(answer(true, "Opened what $name wears and carries."))
                    }
                    "npc.here" -> {
                        // The entity kind is checked before the admin's presence, so a soldier
                        // gets this message even when the admin is not on.
                        if (entity !is Villager) return reply(answer(false, "Soldiers and survivors move on their own."))
                        if (player == null) return reply(answer(false, "You're not in game."))
                        // The villager's home is set from the admin player.
                        Npcs.moveHome(entity, player)
                        // The message calls the admin's position the villager's new spot.
                        reply(answer(true, "$name is here now (its new spot)."))
                    }
                    "npc.move" -> {
                        // Only villagers have the movement settings that Npcs manages.
                        if (entity !is Villager) return reply(answer(false, "Soldiers and survivors move on their own."))
                        // The mode must be one of Npcs.MODES. Anything else, or a missing mode,
                        // answers with the list of choices in words.
                        val mode = str(o, "mode")?.takeIf { it in Npcs.MODES }
                            ?: return reply(answer(false, "Stand still, walk around or stay in its place."))
                        // A missing or non-numeric radius keeps the villager's current radius.
                        val radius = str(o, "radius")?.toIntOrNull() ?: Npcs.movement(entity).radius
                        // Mode and radius are stored together through Npcs.
                        Npcs.setMovement(entity, mode, radius)
                        // The message shows the radius limited to 2..64, so a request of 100 reads
                        // as 64 blocks.
                        reply(answer(true, when (mode) {
                            "still" -> "$name stands still on its spot."
                            "wander" -> "$name walks around within ${radius.coerceIn(2, 64)} blocks of its spot."
                            else -> "$name walks around inside its place."
                        }))
                    }
                    else -> {
                        // A non-villager gets the "move on their own" answer for any other npc.*
                        // action, even an unknown one.
                        if (entity !is Villager) return reply(answer(false, "Soldiers and survivors move on their own."))
                        // A villager with an unrecognised action gets the generic answer.
                        reply(answer(false, "Unknown action."))
                    }
                }
            }

            action.startsWith("clan.") -> {
                // Clan operations report back with a nullable error. This maps null to success
                // with the given message, and any error text to a failed answer.
                val done: (String?, String) -> Unit = { error, ok ->
                    reply(if (error == null) answer(true, ok) else answer(false, error))
                }
                // Create is handled before the id lookup because a new clan has no id yet.
                if (action == "clan.create") {
                    val name = str(o, "name").orEmpty()
                    val tag = str(o, "tag").orEmpty()
                    // The owner is the given name when it is not blank. Otherwise it is the
                    // admin's own player name, or "" when the admin is not in game.
                    val owner = str(o, "owner")?.takeIf(String::isNotBlank) ?: (player?.getPlayerName() ?: "")
                    // Clans.adminCreate takes the name, tag and owner and reports back through the
                    // callback.
                    Clans.adminCreate(name, tag, owner) { error ->
                        done(error, "Created $name [${tag.uppercase()}], owned by $owner.")
                    }
                    // This return keeps create from falling through to the lookup by id.
                    return
                }
                // The id must parse as a long and match an existing clan; otherwise the clan is
                // reported gone.
                val clan = str(o, "id")?.toLongOrNull()?.let(Clans::byId)
                    ?: return reply(answer(false, "That clan is gone."))
                when (action) {
                    "clan.rename" -> {
                        // A blank or missing name or tag keeps the clan's current one, so either
                        // can be changed alone.
                        val name = str(o, "name")?.takeIf(String::isNotBlank) ?: clan.name
                        val tag = str(o, "tag")?.takeIf(String::isNotBlank) ?: clan.tag
                        // The message uppercases the tag it shows.
                        Clans.adminRename(clan, name, tag) { error ->
                            done(error, "The clan is now $name [${tag.uppercase()}].")
                        }
                    }
                    "clan.kick" -> Clans.adminKick(clan, str(o, "uuid").orEmpty()) { done(it, "Removed them from ${clan.name}.") }
                    "clan.add" -> {
                        // The name is trimmed, so input made only of spaces counts as empty.
                        val who = str(o, "player")?.trim().orEmpty()
                        // The empty name is refused here, before any call to Clans.
                        if (who.isEmpty()) return reply(answer(false, "Type a player's name."))
                        // Clans.adminAdd takes the typed name as given and reports any error
                        // through done.
                        Clans.adminAdd(clan, who) { error -> done(error, "Added $who to ${clan.name}.") }
                    }
                    "clan.owner" -> Clans.adminOwner(clan, str(o, "uuid").orEmpty()) { done(it, "New owner of ${clan.name}.") }
                    "clan.disband" -> Clans.adminDisband(clan) { done(it, "Disbanded ${clan.name}.") }
                    else -> reply(answer(false, "Unknown action."))
                }
            }

            // Both wild actions share this branch. "wild.set" returns early, so the rest handles
            // spawning.
            action == "wild.spawn" || action == "wild.set" -> {
                // Changes one of the wild's settings live.
                if (action == "wild.set") {
                    // A setting needs both a name and a value that parses as a double.
                    val name = str(o, "name") ?: return reply(answer(false, "Which setting?"))
                    val value = str(o, "value")?.toDoubleOrNull()
                        ?: return reply(answer(false, "A number."))
                    // Only names listed in WILD_SETTINGS are accepted.
                    if (!Soldiers.WILD_SETTINGS.containsKey(name)) return reply(answer(false, "No such setting."))
                    // The setting is changed through Soldiers.setWildSetting.
                    Soldiers.setWildSetting(name, value)
                    // The message reads the setting back through wildSetting instead of repeating
                    // the number that was sent.
                    reply(answer(true, "The wild: $name is now ${Soldiers.wildSetting(name)}."))
                    return
                }
                // Spawning needs the admin in game, because the spawn is placed around them.
                if (player == null) return reply(answer(false, "You're not in game."))
                // Any role other than "soldier" or "survivor", or none, becomes null, and the
                // spawn then picks one at random.
                val role = str(o, "role")?.takeIf { it == "soldier" || it == "survivor" }
                // Only the exact value "far" gives a far spawn. A missing "where" means near.
                val near = str(o, "where") != "far"
                // The spawn goes into the level the admin is in.
                val level = player.serverLevel()
                // Near spawns land 3 to 6 blocks away; far ones use the wild's own range.
                val chosen = role ?: if (Math.random() < 0.5) "soldier" else "survivor"
                // The last two arguments are the nearest and farthest spawn distances. A null
                // result means no open ground was found.
                val npc = Soldiers.spawnWild(
                    level, player, chosen,
                    if (near) 3.0 else Soldiers.wildSetting("min"),
                    if (near) 6.0 else Soldiers.wildSetting("max"),
                ) ?: return reply(answer(false, "No open ground found nearby. Try somewhere else."))
                // The position is reported in whole block coordinates.
                reply(answer(true, "A ${npc.role}, ${clean(npc.customName?.string)}, turned up at " +
                    "${npc.blockX}, ${npc.blockY}, ${npc.blockZ}."))
            }

            // The admin must be in game to open the menu, and the target must be online.
            action == "player.inventory" -> {
                if (player == null) return reply(answer(false, "You're not in game."))
                val target = str(o, "uuid")?.let(Server::player)
                    ?: return reply(answer(false, "They're not online (inventories open while they're on)."))
                // The target's live inventory opens in a menu for the admin.
                EditorInventory.player(player, target)
                // The target's current name is read for the message.
                reply(answer(true, "Opened ${target.getPlayerName()}'s inventory: changes apply to them at once."))
            }

            // The player uuid and a numeric waypoint id are both required.
            action == "player.waypoint.remove" -> {
                val uuid = str(o, "uuid") ?: return reply(answer(false, "No such player."))
                val id = str(o, "id")?.toLongOrNull()
                    ?: return reply(answer(false, "No such waypoint."))
                // Through the live state when they are on.
                if (Server.player(uuid) != null) {
                    // For an online player the removal goes through Waypoints, which
                    // Waypoints.json reads from.
                    Waypoints.remove(uuid, id)
                    reply(answer(true, "Deleted their waypoint."))
                    return
                }
                // Matching on both id and uuid means a waypoint that belongs to someone else is
                // never deleted. The reply is success even when no row matched.
                Db.async("Deleting a waypoint", { db ->
                    db.useConnection { c ->
                        c.prepareStatement("DELETE FROM waypoints WHERE id = ? AND uuid = ?::uuid").use { s ->
                            s.setLong(1, id); s.setString(2, uuid); s.executeUpdate()
                        }
                    }
                }, { reply(answer(true, "Deleted their waypoint.")) })
            }

            // The amount must be a whole number of zero or more. For example, "-5" and "1.5" both
            // get the "whole number" answer.
            action == "player.coins" -> {
                val uuid = str(o, "uuid") ?: return reply(answer(false, "No such player."))
                val amount = str(o, "amount")?.toLongOrNull()?.takeIf { it >= 0 }
                    ?: return reply(answer(false, "A whole number of coins."))
                // Each mode runs this after its change finishes, so the player's stats are
                // refreshed once the new balance is stored.
                val refresh: () -> Unit = { PlayerStats.refresh(listOf(uuid)) }
                // A missing or unknown mode changes nothing and gets the "Set, add or take."
                // answer.
                when (str(o, "mode")) {
                    "add" -> Profiles.addCoins(uuid, amount) {
                        refresh()
                        reply(answer(true, "Gave them $amount coins."))
                    }
                    "set" -> Profiles.setBalance(uuid, amount) {
                        refresh()
                        reply(answer(true, "Set their coins to $amount."))
                    }
                    "take" -> Profiles.spendCoins(uuid, amount) { ok ->
                        refresh()
                        reply(if (ok) answer(true, "Took $amount coins.")
                            else answer(false, "They don't have $amount coins."))
                    }
                    else -> reply(answer(false, "Set, add or take."))
                }
            }

            else -> reply(answer(false, "Unknown action."))
        }
    }

    /** The ground height at x, z: 100 when the world isn't loaded, 200 when the chunk isn't. */
    private fun groundY(world: String, x: Double, z: Double): Int {
        // An unknown world name gives 100 without touching any chunk.
        val level = Server.level(world) ?: return 100
        // The doubles are rounded down to the block that holds them; y is not used for the height
        // lookup.
        val pos = BlockPos.containing(x, 0.0, z)
        // Only ask when the chunk is loaded, so no terrain is generated for it.
        return if (level.hasChunkAt(pos))
            // The heightmap type ignores leaves, so a place under trees reports the ground, not
            // the canopy.
            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.x, pos.z)
        else 200
    }

    /**
     * Every reply from act has this shape. chest.info also adds "items" to it.
     */
    private fun answer(ok: Boolean, message: String) = JsonObject().apply {
        addProperty("ok", ok)
        addProperty("message", message)
    }
}
