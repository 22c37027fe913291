package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap

object Crates {
  private const val MIN_DISTANCE = 48
  private const val MAX_DISTANCE = 96
  private const val ATTEMPTS = 10
  /**
   * 12000 ticks at 20 ticks per second is 10 minutes, as the announcement says; times 50 ms that
   * is 600000 ms.
   */
  private const val LIFETIME_TICKS = 12000
  private const val INVENTORY_SIZE = 27

  private val log = Log("Crates")

  // crates currently on the ground, keyed by position, value is level and position
  private val active = LinkedHashMap<String, Pair<ServerLevel, BlockPos>>()
  // key → time in millis when the crate expires
  private val expires = HashMap<String, Long>()
  // most recently dropped crate
  private var latest: Triple<Int, Int, Int>? = null
  private var latestExpires = 0L

  data class Drop(val world: String, val x: Int, val y: Int, val z: Int, val expiresAt: Long)

  fun drops(): List<Drop> = active.mapNotNull { (key, value) ->
    val (level, pos) = value
    // skip loaded crates whose chest is gone
    if (!level.isLoaded(pos) || level.getBlockState(pos).`is`(Blocks.CHEST))
      Drop(Server.levelName(level), pos.x, pos.y, pos.z, expires[key] ?: 0)
    else null
  }

  fun drop(): Boolean {
    val p = Util.pick(Server.players().filter { it.level().dimension() == Level.OVERWORLD }) ?: return false
    val level = p.serverLevel()
    val pos = findSpot(level, p.blockPosition()) ?: return false
    val key = "${pos.x},${pos.y},${pos.z}"
    if (!level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL)) return false
    val chest = level.getBlockEntity(pos) as? Container
    // Takes the just-placed block back out, so a failed drop leaves no empty chest behind.
    if (chest == null) {
      level.removeBlock(pos, false)
      return false
    }
    // Loot goes into distinct random slots; stacks beyond the 27 slots are not placed.
    val slots = (0 until INVENTORY_SIZE).shuffled(Random).iterator()
    for (stack in Economy.roll(Economy.data.crateLoot)) if (slots.hasNext()) chest.setItem(slots.next(), stack)
    chest.setChanged()
    active[key] = level to pos.immutable()
    expires[key] = System.currentTimeMillis() + LIFETIME_TICKS * 50
    latest = Triple(pos.x, pos.y, pos.z)
    latestExpires = System.currentTimeMillis() + LIFETIME_TICKS * 50
    // remove the crate once its lifetime is over
    Tasks.later(LIFETIME_TICKS) { remove(key) }
    log.info("Dropped a crate at $key near ${p.getPlayerName()}")
    Notices.announce("&6[Airdrop] &eSupplies landed at &f${pos.x}, ${pos.y}, ${pos.z}&e. Gone in 10 minutes!")
    return true
  }

  fun start() = Tasks.repeat("Automatic supply crates", Time.minutes(20)) { drop() }

  /** Location of the most recently dropped crate, or null if none was dropped or it has expired. */
  fun latest(): Triple<Int, Int, Int>? = latest?.takeIf { latestExpires > System.currentTimeMillis() }

  fun latestMinutesLeft(): Int {
    return if (latestExpires > System.currentTimeMillis()) {
      // Rounds up, so 61 seconds left shows 2 minutes and any time under a minute shows 1.
      kotlin.math.ceil((latestExpires - System.currentTimeMillis()) / 60000.0).toInt()
    } else {
      0
    }
  }

  fun stop() {
    // Iterates over a copy because remove() deletes from active.
    for (key in ArrayList(active.keys)) remove(key)
    active.clear()
    latest = null
  }

  /** Random surface spot MIN_DISTANCE..MAX_DISTANCE blocks from origin, in a loaded chunk,
   * not over a fluid and outside safe zones. */
  private fun findSpot(level: ServerLevel, origin: BlockPos): BlockPos? {
    repeat(ATTEMPTS) {
      val angle = Random.nextDouble() * PI * 2
      val distance = Util.randomInt(MIN_DISTANCE, MAX_DISTANCE)
      // floor keeps rounding downward for negative coordinates, where toInt would round toward
      // zero.
      val x = floor(origin.x + cos(angle) * distance).toInt()
      val z = floor(origin.z + sin(angle) * distance).toInt()
      // shr 4 turns a block coordinate into its chunk coordinate, also for negatives (-1 gives
      // -1).
      if (!level.hasChunk(x shr 4, z shr 4)) return@repeat
      val top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z)
      // the block below the heightmap top must not be a fluid
      val ground = BlockPos(x, top - 1, z)
      if (!level.getFluidState(ground).isEmpty) return@repeat
      // place at the heightmap top, only where the block there can be replaced
      val crate = BlockPos(x, top, z)
      // The safe-zone test uses the centre of the target block.
      if (SafeZones.isIn(level, x + 0.5, top + 0.5, z + 0.5)) return@repeat
      if (level.getBlockState(crate).canBeReplaced()) return crate
    }
    return null
  }

  private fun remove(key: String) {
    expires.remove(key)
    val (level, pos) = active.remove(key) ?: return
    if (level.getBlockState(pos).`is`(Blocks.CHEST)) {
      (level.getBlockEntity(pos) as? Container)?.clearContent() // deletion shouldnt dropcontents
      level.removeBlock(pos, false)
    }
  }
}
