/*
 * A top-left admin overlay, drawn only while admin mode is live, made of text rows rebuilt each
 * frame from server stats, player state and the crosshair target. A list of nearby living entities
 * is cached and reused for up to 200 ms. Both the overlay and the public radar() read that cache.
 * Each calls refresh() before reading it.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.LivingEntity
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The admin HUD, shown top-left while admin mode is on: server numbers, position, light, the
 * target under the crosshair and counts of nearby hostiles and players.
 */
object AdminHud : Feature() {

    /** How far out to count and mark hostiles and players. */
    const val RADAR_RANGE = 48.0

    /**
     * Filled only by refresh(); it is used for the hostile and player counts and is what radar()
     * returns.
     */
    private var nearby: List<LivingEntity> = emptyList()
    private var readAt = 0L

    /** Re-scan at most every 200 ms. */
    private fun refresh() {
        val now = System.currentTimeMillis()
        // readAt starts at 0, so the first call always scans; after a scan at 1000 ms, a call at
        // 1150 returns early and one at 1200 scans again.
        if (now - readAt < 200) return
        readAt = now
        nearby = Game.nearby(RADAR_RANGE, 64)
    }

    /** The living entities near the player, or null while the radar is off. */
    fun radar(): List<LivingEntity>? {
        // Turning the radar off does not clear the cache, so old entries stay until the next scan.
        if (!Admin.mode() || !AdminTools.showRadar) return null
        refresh()
        return nearby
    }

    /** Formats a number with a fixed count of decimals in the root locale. */
    private fun formatDecimal(n: Double, digits: Int = 1): String =
        "%.${digits}f".format(Locale.ROOT, n)

    /**
     * Rows come in a fixed order, and the two server rows appear only when the server has sent its
     * data.
     */
    private fun lines(): List<String> {
        val out = ArrayList<String>()
        val server = Link.player?.server
        if (server != null) {
            val tps = server.tps
            // Green near 20, yellow from 18, red below.
            val tpsTone = tps?.let {
                val colour = when {
                    it >= 19.5 -> "§a"
                    it >= 18.0 -> "§e"
                    else -> "§c"
                }
                "$colour${formatDecimal(it.toDouble())}"
            } ?: "§7--"
            out += "§7Server  TPS $tpsTone  §7MSPT §f${formatDecimal(server.mspt)}"
            // Megabytes are turned into gigabytes, so 3584 MB shows as "3.5".
            out += "§7RAM §f${formatDecimal(server.memoryMb / 1024)}§7/${formatDecimal(server.maxMemoryMb / 1024)} GB" +
                "  §7Zombies §c${server.zombies}"
        }

        val ping = Game.ping()
        // A ping of zero or less shows as "--".
        out += "§7FPS §f${Game.fps()}  §7Ping §f${if (ping > 0) "${ping}ms" else "--"}" +
            (server?.let { "  §7Entities §f${it.entities}" } ?: "")

        val x = Game.x().toInt()
        val y = Game.y().toInt()
        val z = Game.z().toInt()
        // Shifting right by 4 divides by 16 and rounds down: x 17 is chunk 1 and x -1 is chunk -1.
        out += "§7XYZ §f$x $y $z  §7Chunk §f${x shr 4} ${z shr 4}"

        out += "§7Facing §f${World.facing(Game.yaw())}  §8yaw ${Game.yaw().roundToInt()} pitch ${Game.pitch().roundToInt()}"

        out += "§f${Game.biome().removePrefix("minecraft:")} §8· " +
            "§7light §f${Game.blockLight()} §8block §f${Game.skyLight()} §8sky"

        val god = if (Link.player?.god == true) " §8· §aGod" else ""
        // The game mode name is capitalised, and an empty name shows as "?".
        out += "§f${formatDecimal(Game.speed())} §7b/s §8· §f${Game.gameMode().replaceFirstChar { it.uppercase() }.ifEmpty { "?" }}$god"

        when (val target = Game.target()) {
            is Game.BlockTarget -> out += "§e▸ §f${target.id.removePrefix("minecraft:")} §8${target.x} ${target.y} ${target.z}"
            is Game.EntityTarget -> {
                // Health is rounded up, so 0.5 shows as 1. Targets that are not living show no
                // health.
                val health = (target.entity as? LivingEntity)?.let {
                    " §c${ceil(it.health).toInt()}/${it.maxHealth.roundToInt()}"
                }.orEmpty()
                val colour = when {
                    Game.isHostile(target.entity) -> "§c"
                    Game.isPlayer(target.entity) -> "§9"
                    else -> "§f"
                }
                // With no local player, the distance falls back to 0.
                val dist = Client.mc.player?.let { target.entity.distanceTo(it) } ?: 0f
                out += "§e▸ $colour${target.entity.name.string}$health §8· ${formatDecimal(dist.toDouble())}m"
            }
            null -> Unit
        }

        // These counts come from the cache, so they can be up to 200 ms old.
        val hostiles = nearby.count(Game::isHostile)
        val players = nearby.count(Game::isPlayer)
        out += "§c$hostiles §7hostile, §9$players §7players within ${RADAR_RANGE.toInt()}m"
        return out
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Admin.mode() || !Game.inGame() || Game.hudHidden() || Game.screenOpen() || !AdminTools.showBox) return

        refresh()
        val rows = lines()
        val x = 4
        val y = 4
        // The width is the widest row, with a floor of 120, plus 12 px of padding. The height is a
        // 16 px header plus 10 px per row plus 2, so 8 rows give 98. lines() always returns rows,
        // so maxOf has values to compare.
        val w = rows.maxOf(Hud::textWidth).coerceAtLeast(120) + 12
        val h = 16 + rows.size * 10 + 2

        // A dark translucent background, with a 2 px red stripe down its left edge.
        Hud.rect(x, y, x + w, y + h, 0xC0_100C0C)
        Hud.rect(x, y, x + 2, y + h, 0xFF_E5484D)
        Hud.text("ADMIN", x + 6, y + 4, 0xFF_E5484D, false)
        Hud.textRight("Ctrl+T", x + w - 6, y + 4, 0xFF_57534E, false)
        rows.forEachIndexed { i, row ->
            Hud.text(row, x + 6, y + 16 + i * 10, 0xFF_FFFFFF, false)
        }
    }

    private fun idOf(entity: LivingEntity): String =
        BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()
}
