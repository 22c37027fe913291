/*
 * Counts and optionally discards dropped items, arrows stuck in the ground and unnamed zombies
 * over a per-chunk limit, across every level the server reports. start() normalises the config,
 * arms the schedule and registers a once-a-second ticker. tick() broadcasts each warning threshold
 * once and calls run() when the deadline passes, and run() cleans, announces and reschedules. The
 * config, the nextRun deadline, the automatic flag and the warned set are shared by all of these,
 * so the schedule only means something after start() has run.
 */
package dev.decimated.server.game

import dev.decimated.server.ClearLagConfig
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.mixin.AbstractArrowAccessor
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.entity.projectile.SpectralArrow

/**
 * Server-wide cleanup of clutter: dropped items lying on the ground and arrows
 * stuck in blocks. Also trims unnamed zombies above
 * [ClearLagConfig.maxZombiesPerChunk] per chunk, farthest from players first.
 * Automatic runs are announced ahead of time to everyone online.
 */
object ClearLag {
  data class Result(val items: Int, val arrows: Int, val zombies: Int)

  private val log = Log("ClearLag")

  /**
   * Defaults stay in use until start() replaces them, and clean() and summary() read them even if
   * start() was never called.
   */
  private var config = ClearLagConfig(true, 10, listOf(60, 10), true, true, 40)
  /**
   * Epoch milliseconds of the next automatic run, set only by schedule().
   */
  private var nextRun = 0L
  private var automatic = false
  /**
   * Warning thresholds, in seconds, already announced in the current interval; schedule() clears
   * the set so each threshold fires once per cycle.
   */
  private var warned = mutableSetOf<Int>()

  /** Start the schedule and the per-second warning ticker. */
  fun start(settings: ClearLagConfig) {
    // The interval is floored at 1 minute, and warnings drop non-positive and duplicate values and
    // are sorted largest first, e.g. [10, 60, 10, 0] becomes [60, 10].
    config = settings.copy(
        intervalMinutes = settings.intervalMinutes.coerceAtLeast(1),
        warnSeconds = settings.warnSeconds.filter { it > 0 }.distinct().sortedDescending(),
    )
    automatic = config.enabled
    if (automatic) {
      schedule()
      log.info("Cleaning up every ${config.intervalMinutes} minutes")
    } else {
      log.info("Automatic cleanups are off")
    }
    Tasks.repeat("Clear lag", Time.seconds(1)) { tick() }
  }

  /** Counts whatever [ClearLagConfig] enables, and removes it unless [remove] is false. */
  fun clean(remove: Boolean = true): Result {
    var items = 0
    var arrows = 0
    var zombies = 0
    for (level in Server.mc.allLevels) {
      // Copied into a list once so all three passes see the same entities while discards happen.
      val entities = level.allEntities.toList()
      if (config.groundItems) {
        for (entity in entities) if (entity is ItemEntity) {
          items++
          if (remove) entity.discard()
        }
      }
      if (config.stuckArrows) {
        for (entity in entities) if (
            entity is Arrow || entity is SpectralArrow) {
          // Only arrows whose in-ground flag is set are counted, so arrows still in flight are
          // left alone; the accessor cast covers both arrow types.
          val stuck = (entity as AbstractArrowAccessor).`decimated$isInGround`()
          if (stuck) {
            arrows++
            if (remove) (entity as AbstractArrow).discard()
          }
        }
      }
      // A limit of 0 or less turns zombie trimming off.
      if (config.maxZombiesPerChunk > 0) zombies += removeExcessZombies(level, entities, remove)
    }
    return Result(items, arrows, zombies)
  }

  /** Clean now, announce what went, and reschedule. */
  fun run(by: String? = null): Result {
    val result = clean()
    val description = summary(result)
    Server.broadcast("&8[&4☣ Decimated&8] &7Cleared $description.")
    // Automatic runs from tick() pass no name and are logged as "Cleanup".
    log.info("${by ?: "Cleanup"}: removed $description")
    // A manual run also restarts the interval when automatic mode is on, so the next automatic run
    // is a full interval away.
    if (automatic) schedule()
    return result
  }

  /** What a clean would remove right now, without touching anything. */
  fun countDescription(): String = "Would remove ${summary(clean(remove = false))} right now."

  fun resultDescription(result: Result): String = summary(result)

  fun statusDescription(): String {
    if (!automatic) return "Automatic cleanups are off (clearLag.enabled in server.json)."
    // Remaining time is rounded up to whole seconds, e.g. 61 500 ms gives 62 s, shown as 1m 2s; a
    // passed deadline shows 0m 0s.
    val seconds = ((nextRun - System.currentTimeMillis()).coerceAtLeast(0) + 999) / 1000
    return "Next automatic cleanup in ${seconds / 60}m ${seconds % 60}s, every ${config.intervalMinutes} minutes."
  }

  /**
   * Trims unnamed zombies above the per-chunk limit, removing the ones farthest
   * from any player in the level first.
   */
  private fun removeExcessZombies(level: ServerLevel, entities: List<Entity>, remove: Boolean): Int {
    val players = level.players()
    var removed = 0
    val byChunk = entities
        .filterIsInstance<Zombie>()
        .filter { it.customName == null } // named zombies are kept
        .groupBy { val pos = it.blockPosition(); (pos.x shr 4) to (pos.z shr 4) }
    for (crowd in byChunk.values) {
      val excess = crowd.size - config.maxZombiesPerChunk
      if (excess <= 0) continue
      val victims = crowd
          .sortedByDescending { zombie -> players.minOfOrNull { player -> player.distanceToSqr(zombie) } ?: Double.POSITIVE_INFINITY }
          .take(excess)
      removed += victims.size
      if (remove) for (zombie in victims) zombie.discard()
    }
    return removed
  }

  private fun summary(result: Result): String {
    val parts = mutableListOf<String>()
    if (config.groundItems) parts += "${result.items} item(s)"
    if (config.stuckArrows) parts += "${result.arrows} arrow(s)"
    if (config.maxZombiesPerChunk > 0) parts += "${result.zombies} extra zombie(s)"
    // Only enabled categories are listed, so the text matches what clean() actually examined.
    return parts.joinToString(", ").ifEmpty { "nothing (everything is turned off in server.json)" }
  }

  private fun schedule() {
    nextRun = System.currentTimeMillis() + config.intervalMinutes * 60_000L
    warned.clear()
  }

  private fun tick() {
    if (!automatic) return
    // Rounds up, so 500 ms left still reads as 1 second and the run fires only once no time
    // remains.
    val left = (nextRun - System.currentTimeMillis() + 999) / 1000
    if (left <= 0) {
      run()
      return
    }
    // A threshold fires once time left falls to or below it; if several are crossed in one tick,
    // each broadcasts, all showing the same seconds.
    for (second in config.warnSeconds) if (left <= second && warned.add(second)) {
      val target = if (config.groundItems) "Items on the ground" else "Clutter"
      Server.broadcast("&8[&4☣ Decimated&8] &e$target will be cleared in $left seconds. Pick up anything you want to keep!")
    }
  }
}
