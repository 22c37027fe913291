package dev.decimated.server.game

import dev.decimated.server.core.CommandError
import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import dev.decimated.server.core.Time
import dev.decimated.server.core.tell
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.npc.Villager
import net.minecraft.world.level.portal.DimensionTransition
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

object Npcs {
    private val log = Log("NPCs")

    /**
     * An NPC is a villager wearing one of these colored names. Clicking it runs
     * [use] instead of opening the trading screen.
     */
    data class Kind(
        val id: String,
        val name: String,
        /** Color of its name plate. */
        val color: String = "&6",
        /**
         * Vanilla villager profession name (e.g. "librarian"), used as the
         * NPC's base costume.
         */
        val profession: String? = null,
        val use: (ServerPlayer) -> Unit,
    )

    private val kinds = linkedMapOf<String, Kind>()
    private val warnedProfessions = mutableSetOf<String>()

    private const val FACING_TAG = "decimated_facing:"
    private const val MOVE_TAG = "decimated_move:"
    private const val HOME_TAG = "decimated_home:"

    /** How an NPC is allowed to roam. */
    val MODES = listOf("still", "wander", "place")

    fun register(kind: Kind) {
        // Ids are stored lowercased. Registering the same id again replaces the kind but keeps its
        // original place in the order.
        kinds[kind.id.lowercase()] = kind
    }

    fun ids(): List<String> = kinds.keys.toList()

    fun spawn(player: ServerPlayer, id: String) {
        val kind = kinds[id.lowercase()]
            ?: throw CommandError("Unknown NPC. Choose from: ${ids().joinToString(", ")}")

        val level = player.serverLevel()
        val villager = EntityType.VILLAGER.create(level)
            ?: throw CommandError("Couldn't create that NPC.")

        // Face the player who placed it.
        villager.moveTo(player.x, player.y, player.z, player.yRot + 180f, 0f)

        configure(villager, kind)
        if (!level.addFreshEntity(villager)) throw CommandError("Couldn't place that NPC here.")

        rememberHome(villager)
        // Added at once so it turns before the next scan.
        loadedNpcs += LoadedNpc(villager, homeFacing(villager))

        log.info("${getPlayerName(player)} placed ${kind.name} at ${villager.blockPosition()}")
        tell(player, "&aPlaced a ${kind.name}.")
    }

    private fun configure(villager: Villager, kind: Kind) {
        // Only set when missing, so reapplying on every click keeps the facing chosen at placement
        // or by moveHome.
        if (homeFacing(villager) == null) rememberHomeFacing(villager, villager.yRot, 0f)
        villager.customName = Text.of(kind.color + kind.name)
        villager.isCustomNameVisible = true
        villager.isNoAi = true
        villager.isInvulnerable = true
        villager.isSilent = true
        villager.setPersistenceRequired()

        kind.profession?.let { name ->
            val key = ResourceLocation.withDefaultNamespace(name.trim().lowercase())
            if (BuiltInRegistries.VILLAGER_PROFESSION.containsKey(key)) {
                villager.villagerData = villager.villagerData
                    .setProfession(BuiltInRegistries.VILLAGER_PROFESSION.get(key))
            } else if (warnedProfessions.add(name)) {
                log.warn("Unknown villager profession \"$name\" for NPC \"${kind.id}\"")
            }
        }
    }

    /** The name plate text without color codes, lowercased. */
    private fun plainName(villager: Villager): String {
        val raw = villager.customName ?: return ""
        return raw.string
            .replace(Regex("[&§][0-9a-fk-orA-FK-OR]"), "")
            .trim().lowercase()
    }

    /** The kind id if [villager] is one of ours. */
    fun kindId(villager: Villager): String? = kindOf(villager)?.id

    /** Handles a click on [villager] if it's one of ours. True when handled. */
    fun use(villager: Villager, player: ServerPlayer): Boolean {
        val kind = kindOf(villager) ?: return false
        kind.use(player)
        return true
    }

    private fun kindOf(villager: Villager): Kind? {
        val name = plainName(villager)
        // An NPC is recognised only by its visible name, so any villager renamed to a kind's name
        // counts as one. If two kinds share a name, the first one registered wins.
        return kinds.values.firstOrNull { it.name.lowercase() == name }
    }

    private data class Facing(val yaw: Float, val pitch: Float)

    /** The direction an NPC should turn back to once nobody is nearby. */
    private fun homeFacing(villager: Villager): Facing? {
        for (tag in villager.tags) {
            if (!tag.startsWith(FACING_TAG)) continue
            val parts = tag.removePrefix(FACING_TAG).split(':')
            val yaw = parts.getOrNull(0)?.toFloatOrNull() ?: continue
            val pitch = parts.getOrNull(1)?.toFloatOrNull() ?: continue
            // toFloatOrNull accepts "NaN" and "Infinity", so those are skipped here.
            if (yaw.isFinite() && pitch.isFinite()) return Facing(yaw, pitch)
        }
        return null
    }

    private fun rememberHomeFacing(villager: Villager, yaw: Float, pitch: Float) {
        // filter builds a separate list, so removing tags doesn't change the set being iterated.
        // Afterwards exactly one facing tag remains.
        villager.tags.filter { it.startsWith(FACING_TAG) }.forEach { villager.removeTag(it) }
        villager.addTag("${FACING_TAG}$yaw:$pitch")
    }

    data class Movement(val mode: String, val radius: Int)

    /** How this NPC is allowed to move. Stationary unless told otherwise. */
    fun movement(villager: Villager): Movement {
        for (tag in villager.tags) {
            if (!tag.startsWith(MOVE_TAG)) continue
            val parts = tag.removePrefix(MOVE_TAG).split(':')
            // split always yields at least one part. An unknown mode reads as "still", and the
            // radius is clamped to 2..64, defaulting to 8.
            val mode = parts[0].takeIf { it in MODES } ?: "still"
            val radius = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(2, 64) ?: 8
            return Movement(mode, radius)
        }
        return Movement("still", 8)
    }

    /** The recorded home position of this NPC. */
    fun home(villager: Villager): Vec3 {
        for (tag in villager.tags) {
            if (!tag.startsWith(HOME_TAG)) continue
            // Needs exactly three numbers. A malformed tag is skipped, and if none is valid the
            // current position is adopted and written back.
            val p = tag.removePrefix(HOME_TAG).split(':').mapNotNull { it.toDoubleOrNull() }
            if (p.size == 3) return Vec3(p[0], p[1], p[2])
        }
        // No home recorded yet. Adopt where it stands now.
        val here = villager.position()
        rememberHome(villager)
        return here
    }

    private fun rememberHome(villager: Villager) {
        villager.tags.filter { it.startsWith(HOME_TAG) }.forEach { villager.removeTag(it) }
        // Locale.ROOT keeps '.' as the decimal mark; a comma locale would produce text that the
        // parser rejects. Two decimals round 12.3456 to "12.35".
        villager.addTag("$HOME_TAG${"%.2f".format(Locale.ROOT, villager.x)}:" +
            "%.2f".format(Locale.ROOT, villager.y) + ":" +
            "%.2f".format(Locale.ROOT, villager.z))
    }

    fun setMovement(villager: Villager, mode: String, radius: Int) {
        villager.tags.filter { it.startsWith(MOVE_TAG) }.forEach { villager.removeTag(it) }
        villager.addTag("$MOVE_TAG${if (mode in MODES) mode else "still"}:${radius.coerceIn(2, 64)}")
        // An invalid mode is stored as "still" but not settled here; walk settles it on its next
        // pass if its AI is on.
        if (mode == "still") settle(villager)
    }

    /** Moves an NPC to where the player is now, then records it as home. */
    fun moveHome(villager: Villager, to: ServerPlayer) {
        villager.navigation.stop()

        // Carry it across dimensions if needed.
        val moved = if (villager.level() !== to.level()) {
            villager.changeDimension(
                DimensionTransition(
                    to.serverLevel(), to.position(), Vec3.ZERO,
                    to.yRot + 180f, 0f, DimensionTransition.DO_NOTHING
                )
            ) as? Villager ?: villager
        } else {
            villager.teleportTo(to.x, to.y, to.z)
            villager
        }
        moved.yRot = to.yRot + 180f
        moved.yHeadRot = to.yRot + 180f
        moved.yBodyRot = to.yRot + 180f

        rememberHome(moved)
        rememberHomeFacing(moved, to.yRot + 180f, 0f)
        // Rescans so the list holds the entity that now exists after a dimension change, along
        // with its new home facing.
        refreshNpcs()
    }

    /** Stops an NPC, puts it back at its home and turns its AI off. */
    private fun settle(villager: Villager) {
        villager.navigation.stop()
        val home = home(villager)
        // 0.25 squared is half a block. This also absorbs the rounding of the stored home.
        if (villager.position().distanceToSqr(home) > 0.25) {
            villager.teleportTo(home.x, home.y, home.z)
        }
        villager.isNoAi = true
    }

    /** Centre (x, z) and radius of the area an NPC may walk in. */
    private fun area(villager: Villager, movement: Movement): Triple<Double, Double, Double> {
        val home = home(villager)
        if (movement.mode == "place") {
            val world = Server.levelName(villager.level())
            val place = Places.all
                .filter { it.world == world && it.shape.contains(home.x, home.y, home.z) }
                .minByOrNull { it.size }
            if (place != null) {
                val (x, z, r) = SafeZones.circleOf(place.shape)
                // Shrinks the circle so targets stay off the edge, e.g. a radius of 20 becomes 17.
                return Triple(x, z, r * 0.85)
            }
        }
        return Triple(home.x, home.z, movement.radius.toDouble())
    }

    private val random = Random()

    /**
     * Drives the NPCs that may move: still ones are kept at home, the others
     * now and then get a new random target inside their area.
     */
    private fun walk() {
        for (npc in loadedNpcs) {
            val villager = npc.villager
            if (!villager.isAlive) continue

            val movement = movement(villager)
            if (movement.mode == "still") {
                // Only settles when AI is on, so still NPCs aren't re-teleported every pass.
                if (!villager.isNoAi) settle(villager)
                continue
            }

            // Their own brain is cleared so only this steers them.
            if (villager.isNoAi) villager.isNoAi = false
            // Runs on every pass, not just once.
            villager.brain.removeAllBehaviors()

            val (cx, cz, r) = area(villager, movement)
            // One block of slack before an NPC counts as outside.
            val outside = hypot(villager.x - cx, villager.z - cz) > r + 1
            // An NPC already walking inside its area is left alone. One that is outside is
            // redirected even mid-path.
            if (!villager.navigation.isDone && !outside) continue
            // When idle inside, there is a 1 in 5 chance per pass to pick a new target.
            if (!outside && random.nextInt(5) != 0) continue

            // Try up to six random points in the area until one is reachable.
            var stepped = false
            repeat(6) {
                if (stepped) return@repeat
                val angle = random.nextDouble() * Math.PI * 2
                // The square root spreads points evenly over the disc's area; without it they
                // would bunch near the centre.
                val distance = sqrt(random.nextDouble()) * r
                val tx = cx + cos(angle) * distance
                val tz = cz + sin(angle) * distance
                // Returns false when no path exists, and the next point is tried. Height stays at
                // the NPC's current y.
                if (villager.navigation.moveTo(tx, villager.y, tz, 0.5)) stepped = true
            }
        }
    }

    /** NPCs found by the last scan, with the way they face at home. */
    private data class LoadedNpc(val villager: Villager, val home: Facing?)
    private var loadedNpcs = emptyList<LoadedNpc>()

    private fun refreshNpcs() {
        /**
         * With no kinds registered, the previous list is kept.
         */
        if (kinds.isEmpty()) return
        loadedNpcs = Server.mc.allLevels.flatMap { it.allEntities }
            .mapNotNull { it as? Villager }
            .filter { kindOf(it) != null }
            .map { villager ->
                val home = homeFacing(villager)
                    ?: Facing(villager.yBodyRot, 0f).also {
                        rememberHomeFacing(villager, it.yaw, it.pitch)
                    }
                LoadedNpc(villager, home)
            }
    }

    /** Players closer than this squared distance get looked at. */
    private const val LOOK_RANGE_SQUARED = 64.0

    /** The most a villager is allowed to turn its head in one update. */
    private const val MAX_HEAD_TURN = 25f
    private const val MAX_BODY_TURN = 10f

    /** Roughly where a villager's eyes are, measured from its feet. */
    private const val EYE_HEIGHT = 1.6

    private fun angleBetween(from: Float, to: Float): Float {
        // Wraps any difference into [-180, 180) so turning always takes the short way. The +540
        // keeps the operand positive, because Kotlin's % keeps the sign of the dividend. Example:
        // from 170 to -170 gives 20, not -340.
        return ((to - from) % 360f + 540f) % 360f - 180f
    }

    /** Turn a fixed step toward the target rather than snapping. */
    private fun turnTowards(from: Float, to: Float, maxStep: Float): Float {
        val delta = angleBetween(from, to)
        return from + delta.coerceIn(-maxStep, maxStep)
    }

    private fun turn(villager: Villager, targetYaw: Float, targetPitch: Float) {
        val still = abs(angleBetween(villager.yRot, targetYaw)) < 0.5f &&
            abs(angleBetween(villager.xRot, targetPitch)) < 0.5f &&
            abs(angleBetween(villager.yBodyRot, targetYaw)) < 0.5f
        if (still) return

        val yaw = turnTowards(villager.yRot, targetYaw, MAX_HEAD_TURN)
        villager.yRot = yaw
        villager.xRot = turnTowards(villager.xRot, targetPitch, MAX_HEAD_TURN)
        villager.yHeadRot = yaw
        // The body follows the head's new yaw at a smaller step, so it lags behind.
        villager.yBodyRot = turnTowards(villager.yBodyRot, yaw, MAX_BODY_TURN)
    }

    /**
     * Turns idle NPCs toward the nearest player in range, or back to their
     * home facing when nobody is near.
     */
    private fun updateLooks() {
        if (loadedNpcs.isEmpty()) return
        val players = Server.mc.playerList.players
        if (players.isEmpty()) return

        for (npc in loadedNpcs) {
            val villager = npc.villager
            val home = npc.home
            if (!villager.isAlive) continue
            // Let pathfinding take the head where it's going.
            if (!villager.isNoAi && !villager.navigation.isDone) continue

            val level = villager.level()
            val ex = villager.x
            val ey = villager.y + EYE_HEIGHT
            val ez = villager.z

            // Starts at the range limit, so only players strictly within 8 blocks count.
            var bestDistance = LOOK_RANGE_SQUARED
            var dx = 0.0
            var dy = 0.0
            var dz = 0.0
            for (player in players) {
                if (player.isSpectator || player.serverLevel() !== level) continue
                val eye = player.eyePosition
                val px = eye.x - ex
                val py = eye.y - ey
                val pz = eye.z - ez
                val d = px * px + py * py + pz * pz
                if (d < bestDistance) {
                    bestDistance = d
                    dx = px
                    dy = py
                    dz = pz
                }
            }

            if (bestDistance >= LOOK_RANGE_SQUARED) {
                // Nobody to watch — go back to standing the way they were placed.
                if (home != null) turn(villager, home.yaw, home.pitch)
                continue
            }

            // Vanilla's convention: yaw 0 faces +Z, yaw 90 faces -X.
            val yaw = (atan2(-dx, dz) * 180.0 / Math.PI).toFloat()
            val horizontal = hypot(dx, dz)
            // A player above the eyes gives a negative pitch, which looks up.
            val pitch = (-atan2(dy, horizontal) * 180.0 / Math.PI).toFloat()

            turn(villager, yaw, pitch)
        }
    }

    fun start() {
        // Rescan the worlds for NPCs every two seconds.
        Tasks.repeat("NPC scan", Time.seconds(2)) { refreshNpcs() }
        // Update where they look every two ticks.
        Tasks.repeat("NPC look", 2) { updateLooks() }
        // Pick new walking targets less often.
        Tasks.repeat("NPC walk", 20) { walk() }

        // Clicking an NPC runs its action instead of opening the trade screen.
        Events.on<PlayerInteractEvent.EntityInteract> { event ->
            val player = event.entity as? ServerPlayer ?: return@on
            val villager = event.target as? Villager ?: return@on
            val kind = kindOf(villager) ?: return@on

            // Cancelled for both hands so neither opens trading. The event fires once per hand, so
            // the action runs only for the main hand.
            event.isCanceled = true
            event.cancellationResult = InteractionResult.SUCCESS
            if (event.hand == InteractionHand.MAIN_HAND) {
                configure(villager, kind) // reapply name, profession and flags
                kind.use(player)
            }
        }
        log.info("NPC turning enabled for ${kinds.size} kind(s)")
    }
}
