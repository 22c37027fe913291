package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks

import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.GameType

/**
 * Live area presence: announces a player entering/leaving an area, and shows a
 * wax outline of every area in their world to creative players holding the wand.
 * Presence is kept in memory only and does not persist across restarts.
 */
object Areas {
    private val log = Log("Areas")
    private const val REANNOUNCE_MS = 2 * 60_000L

    val areas: List<Places.Place>
        get() = Places.areas

    /**
     * The smallest area (by size) in [player]'s world that contains them, or null.
     */
    fun at(player: ServerPlayer): Places.Place? {
        val list = Places.areas
        if (list.isEmpty()) return null
        val world = Server.levelName(player.level())
        // Smallest size wins, so standing in an area nested inside a larger one reports the inner
        // one.
        return list.filter { it.world == world && it.shape.contains(player.x, player.y, player.z) }
            .minByOrNull { it.size }
    }

    /** The area with id [id] (case-insensitive), or null. */
    fun find(id: String): Places.Place? = Places.areas.firstOrNull { it.id.equals(id, true) }

    private val current = HashMap<String, String>() // player uuid -> area id
    private val announcedAt = HashMap<String, Long>() // "uuid:areaId" -> last announce (ms)

    private fun kindLabel(kind: String): String =
        kind.replace('_', ' ').replaceFirstChar { it.uppercase() }

    private fun updatePresence() {
        val now = System.currentTimeMillis()
        for (player in Server.players()) {
            val uuid = player.uuidString
            val area = at(player)
            // Only a change of area id does anything. Staying in the same area, or staying outside
            // every area (null equals null), sends no message.
            if (area?.id != current[uuid]) {
                val prevId = current[uuid]
                if (area != null) current[uuid] = area.id else current.remove(uuid)

                // Stepping out of a smaller area whose centre lies inside the larger
                // area we're now in is a nested exit, not a new entry.
                val prev = prevId?.let(::find)
                // The move counts as a nested exit only when the previous area is smaller, in the
                // same world, and its circle centre lies inside the area now entered.
                val nestedExit = area != null && prev != null
                    && prev.world == area.world && prev.size < area.size
                    && area.shape.contains(player.x, player.y, player.z) && run {
                        val (centreX, centreZ) = SafeZones.circleOf(prev.shape)
                        area.shape.contains(centreX, player.y, centreZ)
                    }

                when {
                    // nestedExit is only true when prev is non-null.
                    nestedExit -> player.notice("&7Leaving &f${prev!!.title}")
                    area != null -> {
                        // Headline banner at most once per REANNOUNCE_MS per area,
                        // else a quiet chat line.
                        val key = "$uuid:${area.id}"
                        // A missing key reads as 0, so the first entry always gets the banner. The
                        // timestamp is refreshed on quiet entries too, so the banner only returns
                        // after 120000 ms with no entry at all.
                        if (now - (announcedAt[key] ?: 0L) >= REANNOUNCE_MS) {
                            Notices.headline(player, "&f${area.title}", "&7${kindLabel(area.kind)}", 50)
                        } else {
                            player.notice("&7Entering &f${area.title}")
                        }
                        announcedAt[key] = now
                    }
                    // prev is null if the area has since been removed, and then nothing is sent.
                    prevId != null -> prev?.let { player.notice("&7Leaving &f${it.title}") }
                }
            }
        }
    }

    private fun showOutlines() {
        if (Places.areas.isEmpty()) return
        for (player in Server.players()) {
            if (player.gameMode.gameModeForPlayer != GameType.CREATIVE) continue
            if (!SafeZones.isWand(player.mainHandItem)) continue
            val world = Server.levelName(player.level())
            for (area in Places.areas) {
                if (area.world == world) SafeZones.outline(player, area.shape, ParticleTypes.WAX_ON)
            }
        }
    }

    fun start() {
        PlayerLifecycle.GameQuit.add { uuid ->
            current.remove(uuid)
            // Drop the player's entries on quit so both maps only hold online players.
            announcedAt.keys.removeIf { it.startsWith("$uuid:") }
        }
        Tasks.repeat("Area presence", 10) { updatePresence() }
        Tasks.repeat("Area outlines", 15) { showOutlines() }
    }
}
