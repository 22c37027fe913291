/*
 * Loads quest definitions from quests.json into an id-keyed map and keeps a set of normalised
 * objective targets for each quest. Each player's progress is held in memory, keyed by UUID
 * string. load(player) fills that progress from the database and forget drops it. progress()
 * advances matching quests and writes each change back through save, which queues a database
 * upsert. Completing a quest gives its rewards and starts the quest named in next through start,
 * so chains advance one link at a time; reset deletes rows asynchronously and hands out starters
 * again in its callback.
 */
package dev.decimated.server.game

import com.google.gson.Gson
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import dev.decimated.server.db.QuestProgress
import net.minecraft.server.level.ServerPlayer
import org.ktorm.dsl.and
import org.ktorm.dsl.associate
import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.select
import org.ktorm.dsl.where
import java.sql.Timestamp
import java.time.Instant
import java.util.UUID

/**
 * The quest system. Quests form chains - completing one starts the next.
 *
 * Progress is declarative. The quest's objective names an event type and a target;
 * every place in the game that produces an event calls [progress], which only
 * ever touches the quests actually in flight for that player.
 */
object Quests {
    private val log = Log("Quests")

    // Known objective types; a quest with any other type is skipped with a warning.
    private val TYPES = setOf("kill", "loot", "survive_night", "drink", "use", "place", "buy")

    /**
     * load() replaces this map as a whole. Its insertion order is quest-file order, which active,
     * board, completed and assignStarters follow.
     */
    private var quests: LinkedHashMap<String, Quest> = linkedMapOf()
    /**
     * Holds each quest id's objective targets after normalise, so progress() compares normalised
     * event targets against them; an empty set matches any target.
     */
    private var targets: HashMap<String, Set<String>> = HashMap()

    /**
     * Maps a player UUID string to quest id and Progress. A missing key means the player is not
     * loaded: board returns null and progress ignores events. An entry with completed false is
     * active; completed true means finished.
     */
    private val players = HashMap<String, LinkedHashMap<String, Progress>>()

    private class Progress(var progress: Int, var completed: Boolean)

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use,
     * and fields absent from the JSON keep these values; load() then rejects a blank id or name.
     */
    class Quest(
        val id: String = "",
        val name: String = "",
        val description: String = "",
        val starter: Boolean = false,
        val board: Boolean = false,
        val objective: Objective = Objective(),
        val rewards: Rewards? = null,
        val next: String? = null,
    )

    /**
     * A null or empty target means any target of this type counts. amount is the count to reach,
     * which load() requires to be 1 or more.
     */
    class Objective(
        val type: String = "",
        val target: List<String>? = null,
        val amount: Int = 1,
    )

    class Rewards(
        val coins: Long? = null,
        val xp: Int? = null,
        val items: List<RewardItem>? = null,
    )

    /**
     * A null amount is treated as 1 by giveRewards.
     */
    class RewardItem(
        val item: String = "",
        val amount: Int? = null,
    )

    private class QuestFile(val quests: List<Quest>? = null)

    /**
     * Lowercasing runs first, so "Minecraft:Zombie" becomes "minecraft:zombie" and then "zombie".
     */
    private fun normalise(target: String) = target.lowercase().removePrefix("minecraft:")

    /** Parse quests.json. Anything malformed is skipped with a warning; the rest of the campaign carries on. */
    fun load() {
        // A read or parse failure leaves file null, so the loop sees no quests and load() empties
        // the quest set rather than keeping the old one.
        val file = try {
            Gson().fromJson(ConfigFiles.read("quests.json"), QuestFile::class.java)
        } catch (e: Exception) {
            log.warn("quests.json couldn't be read: $e")
            null
        }

        val next = linkedMapOf<String, Quest>()
        for (quest in file?.quests ?: emptyList()) {
            // The first failing check names the problem. For example, a quest with an id and name
            // but amount 0 is reported as needing an amount of 1 or more.
            val problem = when {
                quest.id.isBlank() -> "has no id"
                quest.name.isBlank() -> "has no name"
                quest.objective.type !in TYPES -> "has an unknown objective type"
                quest.objective.amount < 1 -> "needs an objective amount of 1 or more"
                else -> null
            }
            if (problem != null) {
                log.warn("Skipping quest \"${quest.id}\": it $problem")
                continue
            }
            // The first quest with a given id wins, and later duplicates are dropped.
            if (quest.id in next) {
                log.warn("Skipping a second quest with the id \"${quest.id}\"")
                continue
            }
            next[quest.id] = quest
        }
        // A dangling next link only causes a warning. The quest is kept, and start() later returns
        // false for the unknown id.
        for (quest in next.values) {
            if (quest.next != null && quest.next !in next) log.warn("Quest \"${quest.id}\" leads to \"${quest.next}\", which doesn't exist")
        }

        quests = next
        // This is built from the same validated map, so targets and quests share their keys.
        targets = HashMap(next.mapValues { (_, q) -> (q.objective.target ?: emptyList()).map(::normalise).toSet() })
        log.info("Loaded ${quests.size} quest(s)")
    }

    fun get(id: String): Quest? = quests[id]
    fun ids(): List<String> = quests.keys.toList()

    /**
     * Stores an empty map when the player has none yet, so board() then returns a list instead of
     * null.
     */
    private fun progressOf(uuid: String) = players.getOrPut(uuid) { linkedMapOf() }

    data class Active(val quest: Quest, val progress: Int)

    /** The quests a player is working on right now, in quest file order. */
    fun active(uuid: String): List<Active> {
        val mine = players[uuid] ?: return emptyList()
        /**
         * Only ids still present in quests are listed, and getValue cannot throw because the
         * filter kept only ids present in mine.
         */
        return quests.values
            .filter { mine[it.id]?.completed == false }
            .map { Active(it, mine.getValue(it.id).progress) }
    }

    /** Optional contracts the player is offered but has not accepted yet. */
    fun board(uuid: String): List<Quest>? {
        // Null marks an unloaded player. Any quest already in mine, whether active or finished, is
        // left off the board.
        val mine = players[uuid] ?: return null
        return quests.values.filter { it.board && it.id !in mine }
    }

    fun completed(uuid: String): List<Quest> {
        val mine = players[uuid] ?: return emptyList()
        return quests.values.filter { mine[it.id]?.completed == true }
    }

    data class Tracked(val name: String, val progress: Int, val amount: Int)

    /** A few active quests with their progress. */
    fun tracker(uuid: String, limit: Int = 3): List<Tracked> =
        active(uuid).take(limit).map { Tracked(it.quest.name, it.progress.coerceAtMost(it.quest.objective.amount), it.quest.objective.amount) }

    private fun save(uuid: String, questId: String, progress: Progress) {
        // The values are copied now because the Progress object may change before the queued write
        // runs.
        val (p, done) = progress.progress to progress.completed
        // The upsert keeps the first completed_at. EXCLUDED.completed_at is null unless the quest
        // is done, and COALESCE then keeps the stored time, even when a restart writes completed
        // false.
        Db.later("Saving quest progress") { db ->
            db.useConnection { c ->
                c.prepareStatement(
                    """INSERT INTO quest_progress (uuid, quest_id, progress, completed, completed_at) VALUES (?::uuid, ?, ?, ?, ?)
                       ON CONFLICT (uuid, quest_id) DO UPDATE SET progress = EXCLUDED.progress, completed = EXCLUDED.completed,
                       completed_at = COALESCE(EXCLUDED.completed_at, quest_progress.completed_at)""",
                ).use {
                    it.setString(1, uuid)
                    it.setString(2, questId)
                    it.setInt(3, p)
                    it.setBoolean(4, done)
                    it.setObject(5, if (done) Timestamp.from(Instant.now()) else null)
                    it.executeUpdate()
                }
            }
        }
    }

    /** Begin a quest. No-op if it is unknown, already started or completed. */
    fun start(player: ServerPlayer, questId: String, announce: Boolean = true): Boolean {
        val quest = quests[questId] ?: return false
        val mine = progressOf(player.uuidString)
        // Any existing entry, active or completed, blocks a start; restart overwrites it instead.
        if (questId in mine) return false
        mine[questId] = Progress(0, false)
        save(player.uuidString, questId, mine.getValue(questId))
        log.info("${player.playerName} started the quest \"${quest.name}\"")
        if (announce) {
            tell(player, "&6&lNew quest: &e${quest.name}")
            tell(player, "&7${quest.description}")
            tell(player, "&8Type /quests to see your progress.")
        }
        return true
    }

    fun restart(player: ServerPlayer, questId: String): Boolean {
        val quest = quests[questId] ?: return false
        // Unlike start, this overwrites unconditionally, so a completed quest becomes active again
        // at 0. It returns false only for an unknown id.
        val progress = Progress(0, false)
        progressOf(player.uuidString)[questId] = progress
        save(player.uuidString, questId, progress)
        log.info("${player.playerName} has to do the quest \"${quest.name}\" again")
        tell(player, "&6&lQuest restarted: &e${quest.name}")
        tell(player, "&7${quest.description}")
        return true
    }

    /** Clear one quest, or all of them; starter quests are given again if nothing is left. */
    fun reset(player: ServerPlayer, questId: String? = null, then: () -> Unit = {}) {
        val uuid = player.uuidString
        if (questId == null) {
            // Memory changes immediately, before the database delete, so events arriving in
            // between already see the cleared state.
            progressOf(uuid).clear()
        } else {
            progressOf(uuid).remove(questId)
        }
        Db.async("Resetting quests", { db ->
            db.delete(QuestProgress) { row ->
                if (questId == null) {
                    row.uuid eq UUID.fromString(uuid)
                } else {
                    (row.uuid eq UUID.fromString(uuid)) and (row.questId eq questId)
                }
            }
        }) {
            // This runs after the delete. Starters return only if the map is empty by then, so
            // resetting one of several quests does not give them back.
            if (progressOf(uuid).isEmpty()) assignStarters(player)
            then()
        }
    }

    private fun assignStarters(player: ServerPlayer) {
        for (quest in quests.values) if (quest.starter) start(player, quest.id)
    }

    /** Load a player's progress. New players - and updates that add quests - get the starters. */
    fun load(player: ServerPlayer) {
        val uuid = player.uuidString
        Db.async("Loading quests", { db ->
            db.from(QuestProgress).select().where { QuestProgress.uuid eq UUID.fromString(uuid) }.associate {
                // Null columns fall back to an empty id, progress 0 and not completed.
                it[QuestProgress.questId].orEmpty() to Progress(it[QuestProgress.progress] ?: 0, it[QuestProgress.completed] ?: false)
            }
        }) { loaded ->
            val mine = LinkedHashMap(loaded)
            players[uuid] = mine
            // Starter quests the player lacks, and unstarted sequels of finished quests,
            // are handed out shortly after loading.
            val missing = quests.values.any { it.starter && it.id !in mine }
            // Finds completed quests whose existing successor was never started, for example after
            // a next link was added to the file.
            val catchUp = quests.values.filter { mine[it.id]?.completed == true && it.next != null && it.next in quests && it.next !in mine }
            // The player is looked up again when the task runs, so nothing happens if they went
            // offline. start() skips quests already present, so only missing starters are added.
            if (missing || catchUp.isNotEmpty()) Tasks.later(60) {
                val online = Server.player(uuid) ?: return@later
                assignStarters(online)
                // The !! cannot fail because catchUp holds only quests with a non-null next.
                for (quest in catchUp) start(online, quest.next!!)
            }
        }
    }

    fun forget(uuid: String) {
        players.remove(uuid)
    }

    private fun giveRewards(player: ServerPlayer, quest: Quest): List<String> {
        val uuid = player.uuidString
        val given = mutableListOf<String>()
        // The returned strings form the reward message. An empty list means no rewards line is
        // sent.
        val rewards = quest.rewards ?: return given

        rewards.coins?.takeIf { it > 0 }?.let { coins ->
            Profiles.addCoins(uuid, coins) {
                Stats.add(uuid, Stats.Key.COINS_EARNED, coins)
                PlayerStats.refresh(listOf(uuid))
            }
            given += "&a+$coins coins"
        }
        rewards.xp?.takeIf { it > 0 }?.let { xp ->
            player.giveExperiencePoints(xp)
            given += "&b+$xp XP"
        }
        for (reward in rewards.items.orEmpty()) {
            val amount = reward.amount ?: 1
            // Items that Economy cannot create are skipped and leave no message entry.
            val stack = Economy.create(reward.item, amount) ?: continue
            // What doesn't fit in the inventory is dropped by the player instead of being lost.
            if (!player.inventory.add(stack)) player.drop(stack, false)
            given += "&f${amount}x ${Economy.label(reward.item)}"
        }
        return given
    }

    private fun complete(player: ServerPlayer, quest: Quest, progress: Progress) {
        // The quest is marked completed and saved before rewards and the next start, so the
        // chained start sees it finished.
        progress.completed = true
        save(player.uuidString, quest.id, progress)
        log.info("${player.playerName} completed the quest \"${quest.name}\"")

        val rewards = giveRewards(player, quest)
        Notices.headline(player, "&6Quest complete", "&e${quest.name}")
        tell(player, "&6&lQuest complete: &e${quest.name}")
        if (rewards.isNotEmpty()) tell(player, "&7Rewards: ${rewards.joinToString("&7, ")}")

        quest.next?.let { start(player, it) }
    }

    /** Advance every unfinished quest of this player whose objective matches the event. */
    fun progress(player: ServerPlayer, type: String, target: String? = null, amount: Int = 1) {
        if (quests.isEmpty()) return
        val mine = players[player.uuidString] ?: return
        if (mine.isEmpty()) return

        val what = target?.let(::normalise)
        // This loops over a copy because complete() can call start(), which inserts into mine
        // during the loop.
        for ((questId, progress) in mine.toList()) {
            if (progress.completed) continue
            val quest = quests[questId] ?: continue
            if (quest.objective.type != type) continue
            val wanted = targets[questId].orEmpty()
            // A quest with targets ignores events that have no target or a different one. A quest
            // without targets accepts any.
            if (wanted.isNotEmpty() && (what == null || what !in wanted)) continue

            // Example: with amount 5, progress 3 and an event amount of 4, min(5, 7) gives 5,
            // which completes the quest.
            progress.progress = minOf(quest.objective.amount, progress.progress + amount)
            if (progress.progress >= quest.objective.amount) {
                complete(player, quest, progress)
            } else {
                save(player.uuidString, questId, progress)
                notice(player, "&6${quest.name}: &e${progress.progress}/${quest.objective.amount}")
            }
        }
    }
}
