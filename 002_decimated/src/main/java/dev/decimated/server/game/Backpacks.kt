/*
 * Spawns loot chests as tagged model entities at random ground spots around players, tracks them
 * in an in-memory map keyed by id, and removes them when they are emptied, expire or are cleared
 * on unload. start must run first: it discards tagged entities left in the worlds, hooks entity
 * clicks so a tagged entity opens its backpack's shared chest, and schedules spawn rounds every
 * two minutes and expiry checks every minute. A backpack's chest is built and filled on first
 * open, then reused by later openers until removal.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.SharedChest
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

// Loot backpacks: chests that appear near players, sit for 20 minutes and then rot away.
object Backpacks {
    /**
     * 20 × 60,000 = 1,200,000 ms, counted from spawn time.
     */
    private const val LIFETIME_MS = 20L * 60_000L
    private const val MIN_DISTANCE = 16.0
    private const val MAX_DISTANCE = 48.0
    /**
     * A spawn round skips a player who already has 3 backpacks within 64 blocks horizontally in
     * the same world.
     */
    private const val MAX_NEAR_PLAYER = 3
    private const val NEAR_RADIUS = 64.0
    private const val MAX_TOTAL = 40
    /**
     * Distance along each axis at which nearSafeZone probes around a candidate spot.
     */
    private const val SAFE_ZONE_MARGIN = 16.0

    // Surfaces a backpack must never land on.
    private val notGround = setOf(Blocks.WATER, Blocks.LAVA, Blocks.ICE, Blocks.BARRIER, Blocks.COBWEB)

    private val log = Log("Backpacks")

    /**
     * menu stays null until the first open, so unopened backpacks hold no items.
     */
    private class Backpack(
        val id: String,
        val world: String,
        val x: Double,
        val y: Int,
        val z: Double,
        val expiresAt: Long,
        var menu: SharedChest? = null
    ) {
        // Put on the spawned entity; the click handler strips the prefix to look the record up by
        // id.
        val tag: String get() = "decimated_backpack:$id"
    }

    private val backpacks = LinkedHashMap<String, Backpack>()
    private var nextId = 0L

    fun start() {
        removeOrphans()

        Events.on<PlayerInteractEvent.EntityInteract>(priority = EventPriority.LOW) { event ->
            val player = event.entity as? ServerPlayer ?: return@on
            // A tag whose id is not in the map falls through without cancelling the event.
            val tag = event.target.tags.firstOrNull { it.startsWith("decimated_backpack:") } ?: return@on
            val backpack = backpacks[tag.removePrefix("decimated_backpack:")] ?: return@on
            // Cancelling with SUCCESS stops the default interaction with the model entity.
            event.isCanceled = true
            event.cancellationResult = InteractionResult.SUCCESS
            open(player, backpack)
        }

        Tasks.repeat("Spawn loot backpacks", Time.minutes(2)) { spawnRound() }
        Tasks.repeat("Expire loot backpacks", Time.minutes(1)) { expire() }
    }

    fun stop() {
        // Iterates a copy because remove deletes from the map.
        for (backpack in backpacks.values.toList()) remove(backpack, "was cleared on unload")
    }

    fun count(): Int = backpacks.size

    /**
     * Skips the chance roll, the per-player cap and the total cap that spawnRound applies, trying
     * up to 15 random directions.
     */
    fun spawnNear(player: ServerPlayer): Boolean {
        repeat(15) {
            if (spawnNear(player, Random.nextDouble(0.0, 360.0))) return true
        }
        return false
    }

    private fun spawnRound() {
        for (player in Server.players()) {
            // Checked before each player, so the round ends once 40 backpacks exist.
            if (backpacks.size >= MAX_TOTAL) return
            if (player.isSpectator || player.isCreative || SafeZones.isIn(player)) continue
            // Each eligible player has a 50% chance per round.
            if (Random.nextDouble() >= 0.5) continue
            val nearby = backpacks.values.count {
                it.world == Server.levelName(player.level()) &&
                    (it.x - player.x) * (it.x - player.x) + (it.z - player.z) * (it.z - player.z) < NEAR_RADIUS * NEAR_RADIUS
            }
            if (nearby >= MAX_NEAR_PLAYER) continue
            // Stops at the first success, so a player gets at most one backpack per round.
            for (attempt in 0 until 5) {
                if (spawnNear(player, Random.nextDouble(0.0, 360.0))) break
            }
        }
    }

    private fun spawnNear(player: ServerPlayer, yaw: Double): Boolean {
        val level = player.serverLevel()
        val angle = Math.toRadians(yaw)
        val distance = Random.nextDouble(MIN_DISTANCE, MAX_DISTANCE)
        // Example: player at x = 100.0, yaw 0, distance 20 gives x = floor(120.0) = 120 and z =
        // floor(player.z).
        val x = floor(player.x + cos(angle) * distance).toInt()
        val z = floor(player.z + sin(angle) * distance).toInt()
        // shr 4 turns block coordinates into chunk coordinates; spots in unloaded chunks are
        // rejected rather than loaded.
        if (!level.hasChunk(x shr 4, z shr 4)) return false

        // The WORLD_SURFACE height is the first free block above the top block, so below() lands
        // on the top block itself.
        val groundPos = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, BlockPos(x, 0, z)).below()
        val ground = level.getBlockState(groundPos)
        // Any block whose registry path ends in "leaves" is rejected as well as the listed ones.
        if (!ground.isSolid || ground.block in notGround ||
            BuiltInRegistries.BLOCK.getKey(ground.block).path.endsWith("leaves")
        ) return false

        val pos = groundPos.above()
        // Half a block is added so the model sits at the block's centre.
        val px = x + 0.5
        val pz = z + 0.5
        if (nearSafeZone(level, px, pos.y.toDouble(), pz)) return false
        // Keep backpacks at least 8 blocks apart.
        if (backpacks.values.any {
                // Compares squared horizontal distance with 64, and only backpacks in the same
                // world count.
                it.world == Server.levelName(level) &&
                    (it.x - px) * (it.x - px) + (it.z - pz) * (it.z - pz) < 64.0
            }
        ) return false

        // Base-36 current time followed by a base-36 counter that grows on every spawn.
        val id = System.currentTimeMillis().toString(36) + (++nextId).toString(36)
        val backpack = Backpack(id, Server.levelName(level), px, pos.y, pz, System.currentTimeMillis() + LIFETIME_MS)
        backpacks[id] = backpack
        LootModels.spawn(level, px, pos.y.toDouble(), pz, Random.nextFloat() * 360, "backpack", backpack.tag, true)
        log.debug("Backpack $id appeared at ${x}, ${pos.y}, $z near ${player.playerName}")
        return true
    }

    private fun nearSafeZone(level: ServerLevel, x: Double, y: Double, z: Double): Boolean {
        // Probes the spot itself and four points 16 blocks away on the x and z axes; any of them
        // in a safe zone rejects the spot.
        return listOf(0.0 to 0.0, SAFE_ZONE_MARGIN to 0.0, -SAFE_ZONE_MARGIN to 0.0, 0.0 to SAFE_ZONE_MARGIN, 0.0 to -SAFE_ZONE_MARGIN)
            .any { (dx, dz) -> SafeZones.isIn(level, x + dx, y, z + dz) }
    }

    private fun open(player: ServerPlayer, backpack: Backpack) {
        var menu = backpack.menu
        if (menu == null) {
            // When a viewer closes the chest and it is empty, the backpack is removed.
            menu = SharedChest(3, "&8Backpack") { closed -> if (closed.container.isEmpty) remove(backpack, "was emptied") }
            // Loot goes into distinct random slots of the 27; the loop stops once Util.pick
            // returns null.
            val free = (0..26).toMutableList()
            val loot = Economy.rollLoot(Economy.data.backpackLoot)
            menu.fill { c ->
                for (item in loot) {
                    val slot = Util.pick(free) ?: break
                    free.remove(slot)
                    c.setItem(slot, item)
                }
            }
            backpack.menu = menu
            // Quest progress and the empty-loot notice happen only for the first opener, since
            // later opens reuse the menu.
            Quests.progress(player, "loot", "backpack")
            if (loot.isEmpty()) notice(player, "&7Someone already went through this one.")
        }
        menu.open(player)
    }

    private fun expire() {
        val now = System.currentTimeMillis()
        for (backpack in backpacks.values.toList()) {
            if (backpack.expiresAt > now) continue
            val menu = backpack.menu
            // An expired backpack someone is viewing is kept and checked again next minute.
            if (menu != null && menu.viewerCount > 0) continue
            remove(backpack, "rotted away")
        }
    }

    private fun remove(backpack: Backpack, reason: String) {
        // A repeated call for the same backpack does nothing.
        if (backpacks.remove(backpack.id) == null) return
        backpack.menu?.closeAll()
        backpack.menu = null
        val level = Server.level(backpack.world)
        // The entity is removed only when its world exists and its chunk is loaded, searching
        // within 1 block of the spot.
        if (level != null && level.hasChunk(backpack.x.toInt() shr 4, backpack.z.toInt() shr 4)) {
            LootModels.removeTagged(level, backpack.x, backpack.y + 0.3, backpack.z, 1.0, backpack.tag)
        }
        log.debug("Backpack ${backpack.id} $reason")
    }

    // Backpack entities left over from a previous run are no longer tracked, so discard them.
    private fun removeOrphans() {
        var removed = 0
        for (level in Server.mc.allLevels) {
            // Copied because discard changes the entity collection.
            for (entity in level.allEntities.toList()) {
                if (entity.tags.any { it.startsWith("decimated_backpack:") }) {
                    entity.discard()
                    removed++
                }
            }
        }
        if (removed > 0) log.info("Cleared $removed leftover backpack part(s)")
    }
}
