package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Perms
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import java.util.UUID
import kotlin.math.roundToInt
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.GameType
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent

/**
 * Safe zones are the Places marked as safe. Players inside cannot be hurt
 * or targeted by mobs, and keep that protection for a short while after
 * walking out. Zombies are kept out of the zones, and non-admins cannot
 * break or place blocks inside them.
 */
object SafeZones {
    private val log = Log("SafeZones")

    /** The zombie kinds kept out of safe zones. */
    private val ZOMBIES: Set<EntityType<out Zombie>> = setOf(
        EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER,
        EntityType.HUSK, EntityType.DROWNED
    )
    private const val EDGE_BAND = 3.0    // meters inside the edge we push, not discard
    private const val PUSH_SPEED = 0.6
    private const val OUTSIDE_BAND = 24.0    // zombies this close outside are watched
    private const val LOITER_BAND = 4.0    // an idle zombie this close outside is moved
    private const val WALK_AWAY = 16.0    // march the zombie out up to this far
    private const val SEND_AWAY_COOLDOWN_MS = 5_000L
    private val sentAwayAt = HashMap<UUID, Long>()  // uuid -> last sent-away ms

    /** A fresh leaver is treated as inside for this long after walking
     *  back out, so nothing can land on them in the open. */
    const val LEAVE_PROTECTION_MS = 10_000L

    /** uuid -> name of the zone the player is standing in. */
    private val insideZone = HashMap<String, String>()

    /** uuid -> until which leave protection still applies. */
    private val protectedUntil = HashMap<String, Long>()

    /** uuid -> last reason leave protection ended early, and when. Lets
     *  the status report it only for a few seconds. */
    private val endedEarly = HashMap<String, Pair<String, Long>>() // reason, ms

    /**
     * at is when the sound was last sent, used for the resend interval.
     */
    private class Playing(val zone: String, val sound: String, val at: Long)

    private val playing = HashMap<String, Playing>()

    /** A sound played again every `interval` seconds in a Place. */
    class Sound(
        val name: String, val interval: Double,
        val volume: Double = 1.0, val pitch: Double = 1.0
    )

    /** The shape of a safe zone. `describe()` spells out its coordinates. */
    sealed class Zone(val name: String, val world: String, var sound: Sound?) {
        abstract fun contains(x: Double, y: Double, z: Double): Boolean
        abstract fun describe(): String
    }

    /** A circle seen from above, covering every height. */
    class Circle(
        name: String, world: String, sound: Sound?,
        val x: Double, val z: Double, val radius: Double
    ) : Zone(name, world, sound) {
        /**
         * Height is ignored. Squared distances avoid a square root.
         */
        override fun contains(x: Double, y: Double, z: Double): Boolean =
            (this.x - x) * (this.x - x) + (this.z - z) * (this.z - z) <= radius * radius

        override fun describe(): String =
            "$world circle at ${fmt(x)}, ${fmt(z)}, radius ${fmt(radius)}"
    }

    /** A box with a height, painted with the place wand. The block corners
     *  are stored; containment uses the circle around the footprint between
     *  the box's bottom and top. */
    class Box(
        name: String, world: String, sound: Sound?,
        val minX: Int, val minY: Int, val minZ: Int,
        val maxX: Int, val maxY: Int, val maxZ: Int
    ) : Zone(name, world, sound) {
        /**
         * The +1 puts the center on the far face of the last block: minX 0 and maxX 9 span 0..10,
         * so the center is 5.0.
         */
        val x: Double = (minX + maxX + 1) / 2.0
        val z: Double = (minZ + maxZ + 1) / 2.0

        /** Far enough to reach every corner from the center. */
        val radius: Double = Math.hypot(
            maxX + 1.0 - minX, maxZ + 1.0 - minZ
        ) / 2

        /**
         * Height runs from the bottom of minY to the top of maxY, so both end layers count.
         * Across, a point can lie outside the block footprint yet inside the circle: a 10 x 6
         * footprint gives a radius of about 5.83, reaching past its short sides.
         */
        override fun contains(x: Double, y: Double, z: Double): Boolean =
            y >= minY && y < maxY + 1 &&
                (this.x - x) * (this.x - x) + (this.z - z) * (this.z - z) <= radius * radius

        override fun describe(): String =
            "$world box $minX, $minY, $minZ to $maxX, $maxY, $maxZ" +
                " (round: radius ${fmt(Math.round(radius * 10) / 10.0)}" +
                " around ${fmt(x)}, ${fmt(z)})"
    }

    /** The circle a zone presents: its own for a circle, the bounding
     *  circle for a box. */
    fun circleOf(zone: Zone): Triple<Double, Double, Double> = when (zone) {
        is Circle -> Triple(zone.x, zone.z, zone.radius)
        is Box -> Triple(zone.x, zone.z, zone.radius)
    }

    /**
     * Whole numbers print without a fraction: 3.0 shows as "3", 2.5 as "2.5".
     */
    private fun fmt(d: Double) = if (d == kotlin.math.floor(d)) "${d.toLong()}" else "$d"

    fun describeSound(sound: Sound): String {
        val extras = listOfNotNull(
            if (sound.volume == 1.0) null else "volume ${fmt(sound.volume)}",
            if (sound.pitch == 1.0) null else "pitch ${fmt(sound.pitch)}"
        ).joinToString(", ")
        return "${sound.name} every ${fmt(sound.interval)}s" +
            if (extras.isNotEmpty()) " ($extras)" else ""
    }

    /** Live view of the zones every rule reads. */
    fun getZones(): List<Zone> = Places.safeShapes

    fun any(): Boolean = getZones().isNotEmpty()

    fun zoneAt(level: Level, x: Double, y: Double, z: Double): Zone? {
        if (getZones().isEmpty()) return null
        val world = Server.levelName(level)
        // With overlapping zones, the first in list order wins.
        return getZones().firstOrNull { it.world == world && it.contains(x, y, z) }
    }

    fun isIn(level: Level, x: Double, y: Double, z: Double): Boolean = zoneAt(level, x, y, z) != null

    fun isIn(player: Player): Boolean {
        val level = player.level()
        return isIn(level, player.x, player.y, player.z)
    }

    private class Exit(
        val distance: Double,   // how far from the wall
        val dx: Double,
        val dz: Double          // unit vector pointing further out
    )

    /** How far inside the wall the position sits, and the way out. */
    private fun exitFrom(zone: Zone, x: Double, z: Double): Exit {
        val (cx, cz, radius) = circleOf(zone)
        val ox = x - cx
        val oz = z - cz
        val from = Math.hypot(ox, oz)
        /**
         * Right at the center there is no direction, so +x is used and the whole radius is the
         * distance to the wall.
         */
        return if (from < 0.001) Exit(radius, 1.0, 0.0) else Exit(radius - from, ox / from, oz / from)
    }

    private fun outsideBy(zone: Zone, x: Double, z: Double): Exit {
        val (cx, cz, radius) = circleOf(zone)
        // Negative while the point is inside the circle.
        val distance = Math.hypot(x - cx, z - cz) - radius
        val dx = x - cx
        val dz = z - cz
        // A zero offset would divide by zero; a length of 1 leaves a zero direction instead.
        val len = Math.hypot(dx, dz).takeIf { it > 0.0 } ?: 1.0
        return Exit(distance, dx / len, dz / len)
    }

    /**
     * Only players are ever off limits.
     */
    private fun offLimits(target: LivingEntity?): Boolean =
        target is ServerPlayer && (isIn(target) || hasLeaveProtection(target))

    /** Steers a mob away from a zone and drops its target, at most once
     *  per cooldown. */
    private fun sendAway(mob: Mob, away: Exit, distanceOut: Double) {
        val now = System.currentTimeMillis()
        val last = sentAwayAt[mob.uuid]
        // A null entry counts as 0, so a mob's first send-away always runs. Sent at 1000 ms, it is
        // not sent again until 6000 ms.
        if ((last ?: 0L) > now - SEND_AWAY_COOLDOWN_MS) return
        sentAwayAt[mob.uuid] = now

        mob.target = null
        // Walk it away rather than snapping it to the edge.
        val step = Math.max(4.0, WALK_AWAY - Math.max(0.0, distanceOut))
        // Stopping first makes the new path replace whatever the mob was pathing to.
        mob.navigation.stop()
        mob.navigation.moveTo(
            mob.x + away.dx * step,
            mob.y,
            mob.z + away.dz * step,
            1.0
        )
    }

    /** Pushes zombies out of every zone, and steers away those near a zone
     *  that are hunting a protected player or idling at its edge. */
    fun keepZombiesOut() {
        val now = System.currentTimeMillis()
        // Entries older than one cooldown no longer block anything. Dropping them after four
        // cooldowns keeps the map from holding mobs that are gone.
        sentAwayAt.entries.removeIf { it.value < now - 4 * SEND_AWAY_COOLDOWN_MS }

        for (zone in getZones()) {
            val level = Server.level(zone.world) ?: continue
            // Search the box around the zone's circle, widened by the
            // outside band.
            val searchBox: AABB = when (zone) {
                is Box -> AABB(
                    zone.x - zone.radius, zone.minY.toDouble(), zone.z - zone.radius,
                    zone.x + zone.radius, zone.maxY + 1.0, zone.z + zone.radius
                )
                is Circle -> AABB(
                    zone.x - zone.radius, level.minBuildHeight.toDouble(),
                    zone.z - zone.radius,
                    zone.x + zone.radius, level.maxBuildHeight.toDouble(),
                    zone.z + zone.radius
                )
            }
            // Widened only sideways, so zombies above or below a box's height range are never
            // found.
            val box = searchBox.inflate(OUTSIDE_BAND, 0.0, OUTSIDE_BAND)
            val zombies = level.getEntitiesOfClass(Mob::class.java, box) { ZOMBIES.contains(it.type) }
            for (zombie in zombies) {
                if (!zone.contains(zombie.x, zombie.y, zombie.z)) {
                    // Outside the wall: send away those hunting a
                    // protected player or idling close to the edge.
                    val away = outsideBy(zone, zombie.x, zombie.z)
                    // The search box is square, so its corners reach past the band. Those zombies
                    // are skipped.
                    if (away.distance > OUTSIDE_BAND) continue
                    val target = zombie.target
                    // Only a zombie with no target counts as idle. One hunting a player outside
                    // the zone and not protected is left alone.
                    val loitering = target == null && away.distance <= LOITER_BAND
                    if (offLimits(target) || loitering) sendAway(zombie, away, away.distance)
                    continue
                }
                // Inside: near the edge it is pushed back out.
                val exit = exitFrom(zone, zombie.x, zombie.z)
                // Within EDGE_BAND of the circle's wall a zombie is pushed out. Deeper in, it is
                // removed.
                val out = if (exit.distance > EDGE_BAND) null else exit  // 0..EDGE_BAND when inside
                if (out != null) {
                    // The small upward lift helps the push carry it over the edge. hurtMarked
                    // makes the new velocity reach clients.
                    zombie.deltaMovement = Vec3(out.dx * PUSH_SPEED, 0.15, out.dz * PUSH_SPEED)
                    zombie.hurtMarked = true
                    zombie.target = null
                } else {
                    // Deep in: discard it.
                    zombie.discard()
                }
            }
        }
    }

    data class Status(val zone: String?, val protectionMs: Long, val endedReason: String?)

    fun status(uuid: String): Status {
        val until = protectedUntil[uuid]
        var reason: String? = null
        endedEarly[uuid]?.let { (r, at) ->
            if (System.currentTimeMillis() - at < 4000) reason = r
        }
        val zoneTitle = insideZone[uuid]?.let { Places.find(it)?.title ?: it }
        /**
         * Never negative, and 0 when there is no entry.
         */
        val ms = until?.let { Math.max(0L, it - System.currentTimeMillis()) } ?: 0L
        return Status(zoneTitle, ms, reason)
    }

    /**
     * True while someone who walked out of a safe zone is still protected:
     * damage to them is cancelled and mobs cannot target them.
     */
    fun hasLeaveProtection(player: Player): Boolean = protectedUntil.isNotEmpty() &&
        protectedUntil[player.getStringUUID()]?.let { it > System.currentTimeMillis() } == true

    /** Ends leave protection early, and records why so the status can say so. */
    fun endLeaveProtection(player: Player, reason: String) {
        // The reason is kept only when protection was active, so a second end does not overwrite
        // the first reason.
        if (protectedUntil.remove(player.getStringUUID()) == null) return
        endedEarly[player.getStringUUID()] = Pair(reason, System.currentTimeMillis())
    }

    private fun stopSound(player: ServerPlayer) {
        val current = playing.remove(player.uuidString) ?: return
        player.connection.send(
            ClientboundStopSoundPacket(
                ResourceLocation.parse(current.sound), SoundSource.RECORDS
            )
        )
    }

    /** Keeps a player's sound in step with their place: it is sent again
     *  every interval, restarted when the zone or sound changes, and
     *  stopped when there is none. */
    private fun updateSound(player: ServerPlayer, zone: Zone?, now: Long) {
        val sound = zone?.sound
        val current = playing[player.uuidString]
        if (zone == null || sound == null) {
            stopSound(player)
            return
        }
        val changed = current == null || current.zone != zone.name || current.sound != sound.name
        // Because changed is false here, current is set. A 12.5 s interval resends once 12 500 ms
        // have passed since the last send.
        if (!changed && (now - current!!.at).toDouble() < sound.interval * 1000) return
        if (changed) {
            // The old sound is stopped before the new one starts so the two never overlap.
            stopSound(player)
        }
        // Played on the player itself so it follows them.
        player.connection.send(
            ClientboundSoundEntityPacket(
                Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.parse(sound.name))),
                SoundSource.RECORDS, player,
                sound.volume.toFloat(), sound.pitch.toFloat(), player.getRandom().nextLong()
            )
        )
        playing[player.uuidString] = Playing(zone.name, sound.name, now)
    }

    fun updatePresence() {
        val now = System.currentTimeMillis()
        for (player in Server.players()) {
            val id = player.uuidString
            val zone = if (getZones().isEmpty()) null else zoneAt(player.level(), player.x, player.y, player.z)
            val was = insideZone[id]

            // Sound follows the Places too: entering a place starts its
            // loop, walking out of any stops it.
            if (Places.anySound || playing.isNotEmpty()) {
                // Sounds come from any Place, safe or not. The loop keeps running while anything
                // is playing, so a sound still stops once the last sound is removed.
                updateSound(player, Places.soundAt(player)?.shape, now)
            }

            if (zone != null) {
                // Moving straight from one zone into another only updates the name; no leave
                // protection starts.
                if (was != zone.name) {
                    insideZone[id] = zone.name
                    protectedUntil.remove(id) // back fully inside, protection irrelevant
                }
            } else if (was != null) {
                insideZone.remove(id)
                // Protection starts only on the step from inside to outside, never for someone who
                // was not inside.
                protectedUntil[id] = now + LEAVE_PROTECTION_MS
                log.debug("${player.playerName} left safe zone $was")
            }
            // Clean up expired protection entries.
            protectedUntil[id]?.let { if (it <= now) protectedUntil.remove(id) }
        }
    }

    fun forget(uuid: String) {
        playing.remove(uuid)
        insideZone.remove(uuid)
        protectedUntil.remove(uuid)
    }

    // Selection wand: a golden hoe named "Place Wand".

    private const val WAND_NAME = "&6Place Wand"

    fun wand(): ItemStack {
        val stack = ItemStack(Items.GOLDEN_HOE)
        stack.set(DataComponents.CUSTOM_NAME, Text.of(WAND_NAME))
        return stack
    }

    /**
     * Compares the plain text with colour codes stripped, accepting either wand name.
     */
    fun isWand(stack: ItemStack?): Boolean = stack != null && stack.getItem() == Items.GOLDEN_HOE &&
        Text.plain(stack.get(DataComponents.CUSTOM_NAME)?.string ?: "")
            .let { it == "Place Wand" || it == "Safe Zone Wand" }

    // Selection state is per player and kept in memory only.
    private class Corner(val world: String, val x: Int, val y: Int, val z: Int)

    private class Selection(var pos1: Corner? = null, var pos2: Corner? = null)

    private val selections = HashMap<String, Selection>()

    /** Records one corner of the selection the wand is painting. */
    fun setCorner(player: ServerPlayer, which: Int, pos: BlockPos) {
        val selection = selections.getOrPut(player.uuidString) { Selection() }
        val corner = Corner(Server.levelName(player.level()), pos.x, pos.y, pos.z)
        /**
         * Any value other than 1 sets the second corner.
         */
        if (which == 1) selection.pos1 = corner else selection.pos2 = corner

        /**
         * Corners are inclusive, so corners at 0 and 9 measure 10.
         */
        val size = selectionBox(player)?.let {
            " &8(${it.maxX - it.minX + 1} x ${it.maxY - it.minY + 1} x ${it.maxZ - it.minZ + 1})"
        } ?: ""
        notice(player, "&6Corner $which &fset to ${corner.x}, ${corner.y}, ${corner.z}$size")
    }

    /**
     * The selection as an unsaved box, normalized so the corners may be
     * picked in any order. Null until both corners are on one world.
     */
    fun selectionBox(player: ServerPlayer, name: String = ""): Box? {
        val selection = selections[player.uuidString] ?: return null
        val p1 = selection.pos1
        val p2 = selection.pos2
        if (p1 == null || p2 == null) return null
        // Corners on different worlds give no box.
        if (p1.world != p2.world) return null
        return Box(
            name, p1.world, null,
            kotlin.math.min(p1.x, p2.x), kotlin.math.min(p1.y, p2.y), kotlin.math.min(p1.z, p2.z),
            Math.max(p1.x, p2.x), Math.max(p1.y, p2.y), Math.max(p1.z, p2.z)
        )
    }

    fun clearSelection(player: ServerPlayer) {
        selections.remove(player.uuidString)
    }

    // Creative players see the zone outlines and their own wand selection.

    private const val VIEW_RANGE = 32.0  // metres around the player

    private const val MAX_PARTICLES = 250  // safety cap per drawer

    private class Drawer(val player: ServerPlayer, val particle: ParticleOptions) {
        var count = 0
        fun point(x: Double, y: Double, z: Double) {
            // The cap is per Drawer, so each player gets one budget for the selection and one for
            // saved zones per pass.
            if (count >= MAX_PARTICLES) return
            // Points beyond view range are skipped without using up the cap.
            if (player.distanceToSqr(x, y, z) > VIEW_RANGE * VIEW_RANGE) return
            player.serverLevel().sendParticles(player, particle, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0)
            count++
        }

        fun line(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double) {
            // About one step per metre, at least one. A 10 m line gets 10 steps and 11 points,
            // both ends included.
            val steps = Math.max(
                1, Math.round(Math.sqrt(
                    (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1)
                )).toInt()
            )
            for (i in 0..steps) {
                val t = i.toDouble() / steps
                point(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t)
            }
        }
    }

    /**
     * Rings at the bottom and top of the box, one more at the player's
     * height for tall boxes, and vertical lines at the corners near the
     * player.
     */
    private fun drawBox(draw: Drawer, box: Box, playerY: Double) {
        val x1 = box.minX.toDouble()
        // +1.0 reaches the outer faces of the last blocks.
        val x2 = box.maxX + 1.0
        val z1 = box.minZ.toDouble()
        val z2 = box.maxZ + 1.0
        val y1 = box.minY.toDouble()
        val y2 = box.maxY + 1.0

        fun ring(y: Double) {
            draw.line(x1, y, z1, x2, y, z1)
            draw.line(x2, y, z1, x2, y, z2)
            draw.line(x2, y, z2, x1, y, z2)
            draw.line(x1, y, z2, x1, y, z1)
        }
        ring(y1)
        ring(y2)
        // Boxes taller than 6 get a ring near the player, kept within the box's height.
        if (y2 - y1 > 6) ring((playerY + 0.5).coerceIn(y1, y2))
        for ((x, z) in listOf(x1 to z1, x2 to z1, x2 to z2, x1 to z2)) {
            // Corner lines reach at most 32 m above and below the player.
            draw.line(x, Math.max(y1, playerY - 32), z, x, Math.min(y2, playerY + 32), z)
        }
    }

    /** A footprint ring whatever the shape, at two heights near the player. */
    private fun drawCircle(draw: Drawer, x: Double, z: Double, radius: Double, playerY: Double) {
        // About one point per metre of circumference, at least 16: radius 10 gives 63.
        val steps = Math.max(16, (2 * Math.PI * radius).roundToInt())
        // Drawn relative to the player's height, not the zone's, so the ring stays in view.
        for (y in listOf(playerY + 0.2, playerY + 2)) {
            for (i in 0 until steps) {
                val angle = 2 * Math.PI * i / steps
                draw.point(x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius)
            }
        }
    }

    /** Draws a zone's circle for one player with the given particle. */
    fun outline(player: ServerPlayer, zone: Zone, particle: ParticleOptions) {
        val (x, z, radius) = circleOf(zone)
        drawCircle(Drawer(player, particle), x, z, radius, player.y)
    }

    /**
     * Draws, for each creative player, every zone in their world and their
     * own selection-in-progress. The selection is drawn in end-rod white so
     * it reads as "this is what your wand has picked"; saved zones use the
     * happy-villager ring.
     */
    fun showOutlines() {
        for (player in Server.players()) {
            // Only creative players see outlines.
            if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE) continue

            val selection = selectionBox(player)
            val drawingAnything = getZones().isNotEmpty() || selection != null
            if (!drawingAnything) continue
            val world = Server.levelName(player.level())

            // A selection on another world is not drawn.
            if (selection != null && selection.world == world) {
                val draw = Drawer(player, ParticleTypes.END_ROD)
                drawBox(draw, selection, player.y)
                // The selection shows both its block edges and the circle used for containment.
                drawCircle(draw, selection.x, selection.z, selection.radius, player.y)
            }

            // Quiet happy-villager green for each saved zone in this world.
            val safe = Drawer(player, ParticleTypes.HAPPY_VILLAGER)
            for (zone in getZones()) {
                if (zone.world != world) continue
                val (x, z, radius) = circleOf(zone)
                drawCircle(safe, x, z, radius, player.y)
            }
        }
    }

    // ---- Wiring ----

    private fun attackingPlayer(source: DamageSource): ServerPlayer? =
        (source.getEntity() as? ServerPlayer) ?: (source.directEntity as? Projectile)?.owner as? ServerPlayer

    /** True when a non-admin should be blocked from acting at [pos]. */
    private fun isProtected(player: ServerPlayer, pos: BlockPos): Boolean {
        // Admins are never blocked.
        if (!any() || Perms.isAdmin(player)) return false
        // The block's center decides whether it lies in a zone.
        return isIn(player.level(), pos.x + 0.5, pos.y + 0.5, pos.z + 0.5)
    }

    fun start() {
        // Damage in both directions from one handler.
        Events.on<LivingIncomingDamageEvent>(EventPriority.HIGH) { e ->
            val victim = e.entity
            val attacker = attackingPlayer(e.source)
            if (victim is ServerPlayer) {
                // Any damage to a player inside or under leave protection is cancelled, whatever
                // its source.
                if (any() && isIn(victim)) { e.isCanceled = true; return@on }
                if (hasLeaveProtection(victim)) { e.isCanceled = true; return@on }
            }
            // A player inside cannot hurt another player. Hurting a player from outside ends the
            // attacker's own leave protection. Self-damage and hitting mobs do neither.
            if (attacker != null && victim is ServerPlayer && attacker != victim) {
                if (any() && isIn(attacker)) { e.isCanceled = true; return@on }
                if (hasLeaveProtection(attacker)) endLeaveProtection(attacker, "you attacked someone")
            }
        }

        // Mobs may not even target a player who is inside, or who just left.
        Events.on<LivingChangeTargetEvent>(EventPriority.HIGH) { e ->
            val target = e.newAboutToBeSetTarget as? ServerPlayer ?: return@on
            // Cancelling the target change keeps mobs from locking onto a protected player at all.
            if (hasLeaveProtection(target) || (any() && isIn(target))) e.isCanceled = true
        }

        // Selection wand. Left-click marks corner 1, right-click marks
        // corner 2; cancel the interaction so it never edits the terrain.
        Events.on<PlayerInteractEvent.LeftClickBlock>(EventPriority.HIGHEST) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            if (isWand(e.itemStack) && Perms.isAdmin(player)) {
                // Only the start of the click sets the corner. Every action with the wand is
                // cancelled so the block is not mined.
                if (e.action == PlayerInteractEvent.LeftClickBlock.Action.START) {
                    setCorner(player, 1, e.pos)
                }
                e.isCanceled = true
            }
        }
        Events.on<PlayerInteractEvent.RightClickBlock>(EventPriority.HIGHEST) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            if (isWand(e.itemStack) && Perms.isAdmin(player)) {
                // The event fires once per hand. Only the main hand sets the corner, but both are
                // cancelled.
                if (e.hand == InteractionHand.MAIN_HAND) setCorner(player, 2, e.pos)
                e.isCanceled = true
            }
        }

        // Build protection: non-admins cannot break or place blocks inside
        // a zone, and breaking with the wand is always cancelled.
        Events.on<BlockEvent.BreakEvent>(EventPriority.HIGH) { e ->
            val player = e.player as? ServerPlayer ?: return@on
            // Cancelled even for admins and outside zones, so painting never breaks blocks.
            if (isWand(player.getMainHandItem())) {
                e.isCanceled = true
                return@on
            }
            if (isProtected(player, e.pos)) e.isCanceled = true
        }
        Events.on<BlockEvent.EntityPlaceEvent>(EventPriority.HIGH) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            // Only players are checked. Other entities placing blocks pass.
            if (isProtected(player, e.pos)) e.isCanceled = true
        }

        // Forget trackers when someone leaves.
        Events.on<PlayerEvent.PlayerLoggedOutEvent>(EventPriority.NORMAL) { e ->
            forget(e.entity.getStringUUID())
        }

        Tasks.repeat("Safe zone keep-out", 5) {
            // Skips the entity search when no safe zones exist.
            if (any()) keepZombiesOut()
        }
        Tasks.repeat("Safe zone presence", 10) { updatePresence() }
        Tasks.repeat("Safe zone outlines", 15) { showOutlines() }
    }

    /** Stops every player's zone sound. */
    fun stop() {
        for (player in Server.players()) stopSound(player)
    }
}
