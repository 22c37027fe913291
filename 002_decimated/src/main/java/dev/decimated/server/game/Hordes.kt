package dev.decimated.server.game

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.level.levelgen.Heightmap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Nightly waves of zombies that hunt online players. Zombies never spawn inside safe zones;
 * surviving the night earns coins.
 */
object Hordes {

    private val log = Log("Hordes")

    private const val WAVE_INTERVAL_SECONDS = 90   // between waves while it's night
    private const val BASE_WAVE_SIZE = 2           // grows with the player's level
    private const val LEVELS_PER_EXTRA_ZOMBIE = 15
    private const val MAX_ALIVE_PER_PLAYER = 10    // cap on a player's live zombies
    private const val MIN_SPAWN_DISTANCE = 32
    private const val MAX_SPAWN_DISTANCE = 48
    private const val SURVIVAL_BONUS_COINS = 50L

    private var wasNight: Boolean? = null           // null until the day/night cycle is sampled
    private var secondsSinceWave = 0
    private val survivors = HashSet<String>()      // uuids eligible for the dawn bonus
    private val aliveByPlayer = HashMap<String, MutableList<Zombie>>()

    /** Remove the player from this night's dawn bonus. */
    fun disqualify(uuid: String) {
        survivors.remove(uuid)
    }

    /** Drop all of a player's state. */
    fun forget(uuid: String) {
        survivors.remove(uuid)
        aliveByPlayer.remove(uuid)
    }

    fun start() {
        Tasks.repeat("Hordes", Time.seconds(5)) { tick(5) }
    }

    private fun tick(periodSeconds: Int) {
        val night = Time.isNight(Time.dayTime())
        val previousNight = wasNight
        wasNight = night
        // The first tick only records day or night, so a server starting mid-night doesn't count
        // as nightfall.
        if (previousNight == null) return // learn the cycle before reacting to it

        // Only players online at nightfall are eligible for the dawn bonus. Players who join later
        // aren't added.
        if (night && !previousNight) {
            // First moment of a new night: a full interval is credited as already waited,
            // so the first horde arrives immediately instead of a whole interval in.
            secondsSinceWave = WAVE_INTERVAL_SECONDS
            log.info("Nightfall: hordes hunting ${Server.players().size} online player(s)")
            survivors.clear()
            for (player in Server.players()) survivors.add(player.uuidString)
        }
        // Clearing only stops tracking. The zombies themselves stay in the world.
        if (!night && previousNight) {
            // Dawn: stop tracking this night's zombies and pay the survivors.
            aliveByPlayer.clear()
            onDawn()
            return
        }

        if (!night) return
        // With a 5-second period, a wave comes every 18 ticks (90 s). At nightfall the counter
        // becomes 90 + 5 = 95, which triggers a wave on that same tick.
        secondsSinceWave += periodSeconds
        if (secondsSinceWave < WAVE_INTERVAL_SECONDS) return
        secondsSinceWave = 0

        waveNow()
    }

    /** Spawn a wave now for every targetable player in the overworld; returns how many were targeted. */
    fun waveNow(): Int {
        val level = Server.overworld
        // Players in other dimensions get no wave.
        val targets = Server.players().filter { it.level() == level && targetable(it) }
        for (player in targets) {
            spawnWave(player, level)
        }
        return targets.size
    }

    private fun spawnWave(player: ServerPlayer, level: ServerLevel) {
        val alive = aliveByPlayer.getOrPut(player.uuidString) { ArrayList() }
        // Prune the dead/despawned.
        alive.removeAll { !it.isAlive || it.isRemoved }

        // For example, level 0 gives 2 zombies and level 30 gives 4. With 9 already alive, room is
        // 1, so only 1 spawns.
        val desired = BASE_WAVE_SIZE + (player.experienceLevel / LEVELS_PER_EXTRA_ZOMBIE)
        val room = MAX_ALIVE_PER_PLAYER - alive.size
        val toSpawn = min(desired, room)
        log.debug("Wave of $toSpawn for ${player.playerName} (${alive.size} already alive)")
        repeat(max(0, toSpawn)) {
            val (sx, sz) = spawnPoint(player)
            // Block coordinates shr 4 give the chunk coordinates. Points in unloaded chunks are
            // skipped, not retried, so a wave can come up short.
            if (!level.hasChunk(sx shr 4, sz shr 4)) return@repeat
            // This uses the top solid surface, ignoring leaves, so zombies land on the ground
            // rather than on treetops.
            val sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz)
            // Never spawn inside a safe zone.
            if (SafeZones.isIn(level, sx + 0.5, sy.toDouble(), sz + 0.5)) return@repeat
            val zombie = EntityType.ZOMBIE.create(level) ?: return@repeat
            zombie.moveTo(sx + 0.5, sy.toDouble(), sz + 0.5, (Math.random() * 360).toFloat(), 0f)
            zombie.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos(sx, sy, sz)), MobSpawnType.EVENT, null)
            // Only zombies actually added to the level count toward the player's cap.
            if (level.addFreshEntity(zombie)) {
                zombie.target = player
                alive.add(zombie)
            }
        }
    }

    /** A random point on a ring between the minimum and maximum spawn distance around the player. */
    private fun spawnPoint(player: ServerPlayer): Pair<Int, Int> {
        val angle = Math.random() * Math.PI * 2
        val dist = Util.randomInt(MIN_SPAWN_DISTANCE, MAX_SPAWN_DISTANCE)
        // floor picks the block that contains the point even for negative coordinates: -3.5
        // becomes -4, whereas toInt would give -3.
        val x = floor(player.x + Math.cos(angle) * dist).toInt()
        val z = floor(player.z + Math.sin(angle) * dist).toInt()
        return x to z
    }

    private fun onDawn() {
        // A copy is taken because the set is cleared before paying.
        val earned = survivors.toList()
        survivors.clear()
        log.info("Dawn: paying $SURVIVAL_BONUS_COINS coins to ${earned.size} survivor(s)")
        for (uuid in earned) {
            // Offline survivors still get their stats and coins. Only the message and quest
            // progress need them online.
            Server.player(uuid)?.let {
                notice(it, "&aYou survived the night! &e+$SURVIVAL_BONUS_COINS coins")
                Quests.progress(it, "survive_night")
            }
            Stats.add(uuid, Stats.Key.NIGHTS_SURVIVED)
            Stats.add(uuid, Stats.Key.COINS_EARNED, SURVIVAL_BONUS_COINS)
            Profiles.addCoins(uuid, SURVIVAL_BONUS_COINS) { PlayerStats.refresh(listOf(uuid)) }
        }
    }
}
