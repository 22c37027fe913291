package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Util
import dev.decimated.server.db.Db
import java.time.Instant
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.level.GameType
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent
import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.mapNotNull
import org.ktorm.dsl.select

/**
 * Player-placed traps: landmines, barbed wire, bear traps and motion sensors, all built
 * from vanilla blocks.
 *
 * Traps are identified by **position** and kept in the database. Everything is loaded into memory
 * at startup and every live check runs against that map.
 */
object Traps {

    private val log = Log("Traps")

    enum class Kind(val id: String, val block: Block) {
        BARBED_WIRE("barbed_wire", Blocks.COBWEB),
        LANDMINE("landmine", Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE),
        BEAR_TRAP("bear_trap", Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE),
        MOTION_SENSOR("motion_sensor", Blocks.TARGET);
    }

    private const val BEAR_TRAP_DAMAGE = 6f
    private const val BEAR_TRAP_HOLD_SECONDS = 4

    /** How long a sprung bear trap waits before it can spring again. */
    private const val BEAR_TRAP_REARM_MS = 10_000L
    private const val BEAR_TRAP_BLEED_CHANCE = 0.6

    private const val SENSOR_RADIUS = 6.0
    private const val SENSOR_COOLDOWN_MS = 8_000L

    private const val SENSOR_OWNER_ALERT_RANGE = 128.0

    private const val BARBED_DAMAGE = 2f
    private const val BARBED_HIT_INTERVAL_MS = 1_000L
    private const val BARBED_BLEED_CHANCE = 0.25

    private const val MINE_ARM_MS = 3_000L
    private const val MINE_POWER = 3f

    private const val BLAST_CREDIT_MS = 3_000L
    private const val BLAST_CREDIT_RADIUS = 8.0

    /** What [place] needs to remember about a trap — its kind, where, when and who. */
    class Trap(
        val kind: Kind,
        val world: String,
        val pos: BlockPos,
        val placedAt: Long,
        /** Who to credit when something springs it — survives the owner being offline. */
        val ownerUuid: String,
        val ownerName: String,
    )

    /** An explosion that just happened, so the resulting death can be credited to the owner. */
    private class Blast(
        val world: String,
        val x: Double,
        val y: Double,
        val z: Double,
        val at: Long,
        val ownerUuid: String,
        val ownerName: String,
    )

    /** "world:x,y,z" -> trap. Loaded at startup. */
    private val traps = HashMap<String, Trap>()

    /**
     * Gives keys such as "world:10,64,-3". load parses this exact format back, so both must change
     * together.
     */
    private fun keyOf(world: String, pos: BlockPos): String = "$world:${pos.x},${pos.y},${pos.z}"

    /** bear trap key -> when it last sprang (ms), for the reload delay. */
    private val sprungAt = HashMap<String, Long>()

    /** sensor key -> when it last alarmed (ms), so it can't be spammed. */
    private val lastAlarm = HashMap<String, Long>()

    /** Recent explosions credited to their layer, newest last. */
    private val recentBlasts = ArrayDeque<Blast>()

    /** barbed-wire entity hits: entity id -> last hit ms. */
    private val lastBarbedHit = HashMap<Int, Long>()

    /**
     * Which trap item a player last right-clicked a block with, and on which server tick.
     *
     * The place event only sees the placed block, so the held item is read from
     * [PlayerInteractEvent.RightClickBlock] and matched against the placement that follows.
     */
    private val placing = HashMap<String, Pair<Kind, Long>>()

    /** True while a trap exists anywhere. */
    fun any(): Boolean = traps.isNotEmpty()

    /** Traps only hurt non-players and survival or adventure players who are not in god mode. */
    private fun survives(entity: LivingEntity): Boolean =
        entity !is ServerPlayer
            || (entity.gameMode.gameModeForPlayer == GameType.SURVIVAL
                || entity.gameMode.gameModeForPlayer == GameType.ADVENTURE)
            && !GodMode.isGod(entity)

    // ---- landmines ------------------------------------------------------------------------------

    /**
     * The owner (uuid, name) of the mine whose blast killed [victim], or null if no credit applies.
     *
     * A mine detonates through a bare [Level.explode] with no source (see [checkLandmine]), so the
     * credit goes to a recent explosion in the same world, close to the victim, and only when the
     * victim's last damage was an explosion.
     */
    fun landmineKiller(victim: LivingEntity): Pair<String, String>? {
        val cutoff = System.currentTimeMillis() - BLAST_CREDIT_MS
        // recentBlasts is appended in time order, so stale entries are always at the front.
        // Pruning stops at the first blast newer than the 3 s window.
        while (recentBlasts.isNotEmpty() && recentBlasts.first().at < cutoff) recentBlasts.removeFirst()
        if (recentBlasts.isEmpty()) return null
        // Checked after pruning, so the deque is trimmed even when no credit is given.
        if (victim.lastDamageSource?.`is`(DamageTypeTags.IS_EXPLOSION) != true) return null

        val world = Server.levelName(victim.level())
        // Picks the newest matching blast. The distance is compared squared: 8 * 8 = 64, a radius
        // of 8 blocks.
        val blast = recentBlasts.findLast {
            it.world == world &&
                victim.distanceToSqr(it.x, it.y, it.z) <= BLAST_CREDIT_RADIUS * BLAST_CREDIT_RADIUS
        } ?: return null
        return blast.ownerUuid to blast.ownerName
    }

    /** Place a trap record and remember it. */
    private fun place(player: ServerPlayer, level: Level, pos: BlockPos, kind: Kind) {
        val world = Server.levelName(level)
        val key = keyOf(world, pos)
        val trap = Trap(
            kind = kind,
            world = world,
            pos = pos.immutable(),
            placedAt = System.currentTimeMillis(),
            ownerUuid = player.uuidString,
            ownerName = player.playerName,
        )
        // The in-memory map is updated at once; the database insert runs later. The trap is live
        // before it is saved.
        traps[key] = trap

        Db.later("Saving a trap") { db ->
            db.insert(dev.decimated.server.db.Traps) {
                set(it.key, key)
                set(it.kind, kind.id)
                set(it.ownerUuid, UUID.fromString(trap.ownerUuid))
                set(it.ownerName, trap.ownerName)
                set(it.placedAt, Instant.now())
            }
        }

        log.debug("${player.playerName} placed ${kind.id} at $key")

        Quests.progress(player, "place", kind.id)
    }

    /** Forget a trap, here and in the database. */
    private fun forget(key: String) {
        traps.remove(key)
        Db.later("Deleting a trap") { db ->
            db.delete(dev.decimated.server.db.Traps) { it.key eq key }
        }
    }

    /** The loaded level this trap lives in, or null if its chunk isn't loaded (no-op then). */
    private fun loaded(trap: Trap): ServerLevel? {
        val level = Server.level(trap.world) ?: return null
        // shr 4 turns a block coordinate into a chunk coordinate. For example, x = -3 gives chunk
        // -1 and x = 17 gives chunk 1.
        if (!level.hasChunk(trap.pos.x shr 4, trap.pos.z shr 4)) return null
        return level
    }

    // ---- barbed wire ----------------------------------------------------------------------------

    /** Cobweb springs nothing; it hurts whatever is standing in it. */
    private fun checkBarbedWire(trap: Trap, level: ServerLevel) {
        // If the cobweb has been replaced, the record stays but does nothing here.
        if (!level.getBlockState(trap.pos).`is`(Blocks.COBWEB)) return

        val now = System.currentTimeMillis()
        // AABB(pos) covers the whole block, so anything touching the cobweb's cell is hit.
        val standingOn = level.getEntitiesOfClass(LivingEntity::class.java, AABB(trap.pos))
        for (entity in standingOn) {
            if (!survives(entity)) continue
            // An entity with no entry counts from 0 and is hurt on first contact. After that, at
            // most once per 1000 ms per entity id.
            if (now - (lastBarbedHit[entity.id] ?: 0L) < BARBED_HIT_INTERVAL_MS) continue
            lastBarbedHit[entity.id] = now
            entity.hurt(level.damageSources().cactus(), BARBED_DAMAGE)
            // ...and on a player it may start bleeding.
            if (entity is ServerPlayer && Util.chance(BARBED_BLEED_CHANCE)) Conditions.startBleeding(entity)
        }
    }

    // ---- landmines ------------------------------------------------------------------------------

    /** A landmine is a pressure plate that explodes once stepped on. */
    private fun checkLandmine(key: String, trap: Trap, level: ServerLevel) {
        // A trap loaded without placedAt gets 0 and is therefore armed at once.
        if (System.currentTimeMillis() - trap.placedAt < MINE_ARM_MS) return
        if (!level.getBlockState(trap.pos).`is`(Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE)) return

        val victim = steppedOn(trap, level) ?: return
        // Forget first, so it can't trigger twice.
        forget(key)
        level.removeBlock(trap.pos, false)

        val blastX = trap.pos.x + 0.5
        val blastY = trap.pos.y + 0.2
        val blastZ = trap.pos.z + 0.5
        // Recorded before the explosion so that a death caused during explode already finds this
        // blast in recentBlasts.
        recentBlasts += Blast(trap.world, blastX, blastY, blastZ, System.currentTimeMillis(), trap.ownerUuid, trap.ownerName)
        // No source entity, no fire, and ExplosionInteraction.NONE, so no blocks are broken. The
        // plate was removed by hand on the line before for that reason.
        level.explode(null, blastX, blastY, blastZ, MINE_POWER, false, Level.ExplosionInteraction.NONE)
        Noise.make(null, level, blastX, blastY, blastZ, 48.0, "A landmine")
        log.info("${trap.ownerName}'s landmine went off at $key (stepped on by ${victim.name.string})")
    }

    // ---- bear traps -----------------------------------------------------------------------------

    /**
     * A bear trap: a light plate with jaws. It hurts and holds whoever steps on it, then needs
     * [BEAR_TRAP_REARM_MS] before it can spring again.
     */
    private fun checkBearTrap(key: String, trap: Trap, level: ServerLevel) {
        if (System.currentTimeMillis() - trap.placedAt < MINE_ARM_MS) return
        // A bear trap that never sprang has no entry and reads as 0, so it can spring as soon as
        // it is armed. It reuses the mine's 3 s arming delay.
        if (System.currentTimeMillis() - (sprungAt[key] ?: 0L) < BEAR_TRAP_REARM_MS) return
        if (!level.getBlockState(trap.pos).`is`(Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE)) return

        val victim = steppedOn(trap, level) ?: return
        // Stamped before any effects, so the 10 s rearm delay starts from the moment it catches.
        sprungAt[key] = System.currentTimeMillis()
        victim.hurt(level.damageSources().generic(), BEAR_TRAP_DAMAGE)
        // The jaws hold you: a hard slow.
        victim.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * BEAR_TRAP_HOLD_SECONDS, 6, false, false, true))
        if (victim is ServerPlayer && Util.chance(BEAR_TRAP_BLEED_CHANCE)) Conditions.startBleeding(victim)

        val mouthX = trap.pos.x + 0.5
        val mouthY = trap.pos.y + 0.1
        val mouthZ = trap.pos.z + 0.5
        level.playSound(null, mouthX, mouthY, mouthZ, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.6f)
        level.playSound(null, mouthX, mouthY, mouthZ, SoundEvents.SWEET_BERRY_BUSH_PLACE, SoundSource.BLOCKS, 1.0f, 0.8f)
        Noise.make(null, level, mouthX, mouthY, mouthZ, 16.0, "A bear trap")
        log.debug("${trap.ownerName}'s bear trap caught ${victim.name.string} at $key")
    }

    /** Entity types a motion sensor counts as zombies. */
    private val ZOMBIES = setOf(
        EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
    )

    /** The first trappable, living entity on the plate right now, or null. */
    private fun steppedOn(trap: Trap, level: ServerLevel): LivingEntity? {
        // The box is inset 1/16 on each side and is a quarter block tall. Entities on neighbouring
        // blocks or standing well above the plate are not caught.
        val box = AABB(
            trap.pos.x + 0.0625, trap.pos.y.toDouble(), trap.pos.z + 0.0625,
            trap.pos.x + 0.9375, trap.pos.y + 0.25, trap.pos.z + 0.9375
        )
        return level.getEntitiesOfClass(LivingEntity::class.java, box)
            .firstOrNull { survives(it) && it.isAlive }
    }

    // ---- motion sensors -------------------------------------------------------------------------

    /**
     * A motion sensor: a target block that rings when zombies or strangers come near it, and tells
     * its owner if they are close enough to hear it.
     */
    private fun checkSensor(key: String, trap: Trap, level: ServerLevel) {
        if (!level.getBlockState(trap.pos).`is`(Blocks.TARGET)) return
        val now = System.currentTimeMillis()
        if (now - (lastAlarm[key] ?: 0L) < SENSOR_COOLDOWN_MS) return

        val sx = trap.pos.x + 0.5
        val sy = trap.pos.y + 0.5
        val sz = trap.pos.z + 0.5
        // The box is 12 blocks wide on x and z but only 6 tall, 3 above and 3 below the block
        // centre.
        val box = AABB(
            sx - SENSOR_RADIUS, sy - SENSOR_RADIUS / 2, sz - SENSOR_RADIUS,
            sx + SENSOR_RADIUS, sy + SENSOR_RADIUS / 2, sz + SENSOR_RADIUS
        )

        var zombies = 0
        var strangers = 0
        for (entity in level.getEntitiesOfClass(LivingEntity::class.java, box)) {
            when {
                // Zombies are counted whether or not survives would spare them. Any non-spectator
                // player who is not a friend counts as a stranger, including creative players.
                entity.type in ZOMBIES -> zombies++
                entity is ServerPlayer -> {
                    if (entity.gameMode.gameModeForPlayer == GameType.SPECTATOR) continue
                    // The owner, their clan and anyone trusted don't set it off.
                    if (Clans.friends(trap.ownerUuid, entity.uuidString)) continue
                    strangers++
                }
            }
        }
        // The cooldown is only stamped when something was seen, so an empty check never delays the
        // next alarm.
        if (zombies == 0 && strangers == 0) return

        lastAlarm[key] = now
        level.playSound(null, sx, sy, sz, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 2.0f, 1.6f)
        level.playSound(null, sx, sy, sz, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 2.0f, 1.2f)
        level.sendParticles(ParticleTypes.SMOKE, sx, sy + 0.7, sz, 6, 0.2, 0.2, 0.2, 0.0)

        // Only tell the owner if they are in the same level and within range.
        val owner = Server.player(trap.ownerUuid) ?: return
        if (owner.level() != level) return
        // Compared squared: 128 * 128 = 16384.
        if (owner.distanceToSqr(sx, sy, sz) >= SENSOR_OWNER_ALERT_RANGE * SENSOR_OWNER_ALERT_RANGE) return
        val what = listOfNotNull(
            zombies.takeIf { it > 0 }?.let { "$it zombie(s)" },
            strangers.takeIf { it > 0 }?.let { "$it stranger(s)" },
        ).joinToString(" and ")
        owner.notice("&c⚠ Motion sensor at ${trap.pos.x}, ${trap.pos.y}, ${trap.pos.z}: $what!")
    }

    /** Check every trap that isn't a motion sensor. Runs every 2 ticks. */
    private fun tick() {
        if (traps.isEmpty()) return
        // Iterates a copy because checkLandmine calls forget, which removes from traps while this
        // loop is running.
        for ((key, trap) in traps.entries.toList()) {
            if (trap.kind == Kind.MOTION_SENSOR) continue
            val level = loaded(trap) ?: continue
            when (trap.kind) {
                Kind.BARBED_WIRE -> checkBarbedWire(trap, level)
                Kind.LANDMINE -> checkLandmine(key, trap, level)
                Kind.BEAR_TRAP -> checkBearTrap(key, trap, level)
                Kind.MOTION_SENSOR -> Unit // handled in checkSensors, on a slower cadence
            }
        }
    }

    /** Sensors watch for nearby movement rather than contact, so they are polled on their own, slower schedule. */
    private fun checkSensors() {
        for ((key, trap) in traps.entries.toList()) {
            if (trap.kind != Kind.MOTION_SENSOR) continue
            val level = loaded(trap) ?: continue
            checkSensor(key, trap, level)
        }
    }

    /** Drop old bookkeeping, or a long-running server grows these without limit. */
    private fun tidy() {
        // Every cooldown here is 10 s or shorter. Entries older than 60 s can no longer affect any
        // check, so dropping them changes no behaviour.
        val cutoff = System.currentTimeMillis() - 60_000
        lastBarbedHit.entries.removeIf { it.value < cutoff }
        sprungAt.entries.removeIf { it.value < cutoff }
        lastAlarm.entries.removeIf { it.value < cutoff }
    }

    private fun load() {
        val loaded = Db.now("Loading traps") { db ->
            db.from(dev.decimated.server.db.Traps).select().mapNotNull { row ->
                val key = row[dev.decimated.server.db.Traps.key] ?: return@mapNotNull null
                // Rows whose kind id matches no Kind are skipped, not loaded.
                val kind = Kind.entries.firstOrNull { it.id == row[dev.decimated.server.db.Traps.kind] }
                    ?: return@mapNotNull null // a kind this server no longer knows of
                // Split at the last colon, so a world name that itself contains ':' stays whole.
                val world = key.substringBeforeLast(':')
                val (x, y, z) = key.substringAfterLast(':').split(',').map { it.toInt() }
                key to Trap(kind, world, BlockPos(x, y, z),
                    row[dev.decimated.server.db.Traps.placedAt]?.toEpochMilli() ?: 0L,
                    row[dev.decimated.server.db.Traps.ownerUuid].toString(),
                    row[dev.decimated.server.db.Traps.ownerName] ?: "someone")
            }
        } ?: return
        // Cleared only after a successful read. When Db.now returns null, the traps already in
        // memory are kept.
        traps.clear()
        traps.putAll(loaded)
        log.info("Loaded ${loaded.size} trap(s)")
    }

    fun start() {
        load()

        // Remember which trap item the player is clicking with, before the block goes in.
        Events.on<PlayerInteractEvent.RightClickBlock>(EventPriority.LOWEST) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            val kind = Kind.entries.firstOrNull { GameItems.isItem(e.itemStack, it.id) } ?: return@on
            placing[player.uuidString] = kind to Server.mc.tickCount.toLong()
        }

        // ...and turn the matching placement into a trap. Only a player's placement counts.
        Events.on<BlockEvent.EntityPlaceEvent>(EventPriority.LOWEST) { e ->
            if (e.isCanceled) return@on
            val player = e.entity as? ServerPlayer ?: return@on
            // Removed rather than read, so one click can yield at most one trap.
            val (kind, at) = placing.remove(player.uuidString) ?: return@on
            // The click and the placement must be at most one server tick apart. A click on tick
            // 100 counts for a placement on tick 100 or 101, but not on 102. A stale entry has
            // already been removed by the line above, so it cannot match a later placement.
            if (Server.mc.tickCount - at > 1) return@on // the click and the place are one gesture
            // The placed block must be the kind's own block. A landmine item only becomes a trap
            // if a heavy weighted pressure plate actually went in.
            if (!e.placedBlock.`is`(kind.block)) return@on
            place(player, e.level as Level, e.pos, kind)
        }

        // Breaking one is allowed — the trap item drops back intact.
        Events.on<BlockEvent.BreakEvent>(EventPriority.HIGH) { e ->
            if (traps.isEmpty()) return@on
            val level = e.level as? ServerLevel ?: return@on
            val key = keyOf(Server.levelName(level), e.pos)
            val trap = traps[key] ?: return@on
            // The vanilla drop is the block. Replace it with the trap item instead.
            e.isCanceled = true
            level.removeBlock(e.pos, false)
            level.addFreshEntity(
                ItemEntity(level, e.pos.x + 0.5, e.pos.y + 0.5, e.pos.z + 0.5, GameItems.create(trap.kind.id))
            )
            forget(key)
        }

        // Contact traps run every 2 ticks, sensors every 20 ticks (once a second) and tidy every
        // 1200 ticks (once a minute).
        Tasks.repeat("Traps", 2) { tick() }
        Tasks.repeat("Motion sensors", 20) { checkSensors() }
        Tasks.repeat("Trap tidy", 20 * 60) { tidy() }
    }
}
