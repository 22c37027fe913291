package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.tell

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.block.Blocks
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.ServerChatEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.level.BlockEvent

/**
 * A player's life on the server, tied together in one place.
 *
 * Joining loads everything we keep per player -- their stats, their quests, their homes -- and welcomes
 * them. Leaving clears all of it, and tells whatever is listening to [GameQuit].
 *
 * Also keeps the database's record of each player up to date: when they join and leave, and their level
 * whenever it changes.
 */
object PlayerLifecycle {

    private val log = Log("Players")

    /**
     * The server-side player's level as we last saw it, so the level check can tell which players reached
     * a new level since it last looked.
     */
    private val levels = HashMap<String, Int>()

    val GameQuit = ArrayList<(String) -> Unit>()

    private fun welcome(player: ServerPlayer, returning: Boolean) {
        val name = player.playerName
        val (title, subtitle) = if (returning) "&aWelcome back, &e$name" to "&7You made it back alive. Stay sharp."
        else "&aWelcome, &e$name" to "&7The dead walk. Stay alive."
        Tasks.later(Time.seconds(1)) {
            // The player is looked up again by UUID after the delay. If they have left by then, no
            // headline is shown.
            Server.player(player.uuidString)?.let { Notices.headline(it, title, subtitle, 70) }
        }
    }

    fun join(player: ServerPlayer) {
        val uuid = player.uuidString
        log.info("${player.playerName} joined at level ${player.experienceLevel}")
        welcome(
            player,
            returning = player.stats.getValue(
                net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.LEAVE_GAME)
            ) > 0
        )

        // Seeds the level at join. A change between joining and the next check is still reported,
        // but the join itself is not.
        levels[uuid] = player.experienceLevel
        AttackSpeed.apply(player)
        // The callback looks the player up again, so the starter kit is given only on a first join
        // and only if the player is still online.
        Profiles.recordJoin(uuid, player.playerName, player.experienceLevel) { firstJoin ->
            if (firstJoin) Server.player(uuid)?.let { StarterKit.firstJoin(it) }
        }

        PlayerStats.refresh(listOf(uuid))
        Infection.load(player)
        Conditions.load(player)
        Quests.load(player)
        Homes.load(player)
        Waypoints.load(player)
    }

    fun quit(player: ServerPlayer) {
        val uuid = player.uuidString
        log.info("${player.playerName} left at level ${player.experienceLevel}")
        PlayerStats.forget(uuid)
        Hordes.forget(uuid)
        Infection.forget(uuid)
        Conditions.forget(uuid)
        Quests.forget(uuid)
        Homes.forget(uuid)
        Waypoints.forget(uuid)
        levels.remove(uuid)
        // Listeners run after this object's per-player state is cleared and before the quit is
        // recorded.
        GameQuit.forEach { it(uuid) }
        Profiles.recordQuit(uuid, player.experienceLevel)
    }

    /**
     * Notices anyone whose level changed since the last check, records the new level and passes the change
     * on to [LevelUnlocks].
     */
    private fun checkLevels() {
        for (player in Server.players()) {
            val uuid = player.uuidString
            val now = player.experienceLevel
            // A player seen for the first time only has their level stored. A change is reported
            // only against an earlier stored level.
            val before = levels.put(uuid, now) ?: continue
            if (before != now) {
                log.info("${player.playerName} reached level $now")
                Profiles.recordLevel(uuid, now)
                LevelUnlocks.onLevelChanged(player, before, now)
            }
        }
    }

    fun start() {
        StarterKit.start()

        Events.on<PlayerEvent.PlayerLoggedInEvent> { e -> (e.entity as? ServerPlayer)?.let { join(it) } }
        Events.on<PlayerEvent.PlayerLoggedOutEvent> { e -> (e.entity as? ServerPlayer)?.let { quit(it) } }
        Events.on<PlayerEvent.PlayerRespawnEvent> { e ->
            (e.entity as? ServerPlayer)?.let { player ->
                AttackSpeed.apply(player)
                Tasks.later(1) {
                    // The kept level is restored on a later run rather than during the respawn
                    // event, and only if the player is still online.
                    Server.player(player.uuidString)?.let { KeepLevel.restore(it) }
                }
            }
        }

        Events.on<ServerChatEvent> { e ->
            if (Regex("badword", RegexOption.IGNORE_CASE).containsMatchIn(e.rawText)) {
                tell(e.player, "&cWatch your language.")
                e.isCanceled = true
            }
        }

        // Protect bedrock.
        Events.on<BlockEvent.BreakEvent>(priority = EventPriority.HIGH) { e ->
            if (e.state.`is`(Blocks.BEDROCK) && !e.player.hasPermissions(2)) e.isCanceled = true
        }

        Tasks.repeat("Levels", 20) { checkLevels() }
        Tasks.repeat("Player stats", 200) { PlayerStats.refresh() }

        // Handle the players already online, if we started after they joined.
        Server.players().forEach { join(it) }
    }
}
