package dev.decimated.server.game

import com.google.gson.Gson

import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.db.Db

import net.minecraft.server.level.ServerPlayer

import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.update

/**
 * The live list of places, read from the database and kept in step with every
 * add, update and removal.
 */
object Places {

    /** One place, wrapping the shape that knows its own maths. */
    class Place(
        val id: String,
        var title: String,
        var kind: String,
        var safe: Boolean,
        /** The place's area; its sound is stored on the shape itself. */
        val shape: SafeZones.Zone,
    ) {
        val world: String get() = shape.world
        var sound: SafeZones.Sound?
            get() = shape.sound
            set(value) { shape.sound = value }

        /** Footprint, to find the smallest place when two overlap. */
        val size: Double
            get() {
                // Boxes are sized by the radius of the circle circleOf gives for them, so a radius
                // of 10 gives a footprint of about 314.16.
                val radius = SafeZones.circleOf(shape).third
                return Math.PI * radius * radius
            }

        /** A plain description, for the log. */
        fun describe(): String =
            "$title (${kind.replace('_', ' ')}${if (safe) ", safe zone" else ""}): ${shape.describe()}"
    }

    private val log = Log("Places")
    private val gson = Gson()

    /** The kind name of a safe zone. */
    const val SAFE_KIND = "safe_zone"

    var all: List<Place> = emptyList()
        private set

    /** Shapes of the safe places, rebuilt on every change. */
    var safeShapes: List<SafeZones.Zone> = emptyList()
        private set
    /** Places that are not safe zones. */
    var areas: List<Place> = emptyList()
        private set
    /** Whether any place carries a sound, so [soundAt] can return early. */
    var anySound = false
        private set

    /** Rebuilds the derived lists after [all] changes. */
    private fun changed() {
        safeShapes = all.filter { it.safe }.map { it.shape }
        areas = all.filter { !it.safe }
        anySound = all.any { it.sound != null }
    }

    /** Find a place by its id, if there is one. */
    fun find(id: String): Place? = all.firstOrNull { it.id.equals(id, ignoreCase = true) }

    /** The smallest place with a sound that the player stands in, if any. */
    fun soundAt(player: ServerPlayer): Place? {
        // Skips the per-player scan while no place has a sound.
        if (!anySound) return null
        val world = Server.levelName(player.level())
        return all.filter {
            it.sound != null && it.world == world &&
                it.shape.contains(player.x, player.y, player.z)
        }.minByOrNull { it.size }
    }

    /** Read every place from the database into memory. */
    fun load() {
        val t = dev.decimated.server.db.Places
        all = Db.now("Loading places") { db ->
            db.from(t).select().map { row ->
                val id = row[t.id]!!
                val world = row[t.world]!!
                val soundJson = row[t.sound]
                // A sound whose JSON won't parse is read as no sound, so one bad row doesn't stop
                // the load.
                val sound = soundJson?.let { runCatching { gson.fromJson(it, SafeZones.Sound::class.java) }.getOrNull() }
                // Any shape other than "box" is read as a circle, with a missing centre or radius
                // taken as 0.
                val shape = if (row[t.shape] == "box") {
                    SafeZones.Box(id, world, sound,
                        row[t.minX]!!, row[t.minY]!!, row[t.minZ]!!,
                        row[t.maxX]!!, row[t.maxY]!!, row[t.maxZ]!!)
                } else {
                    SafeZones.Circle(id, world, sound,
                        row[t.x] ?: 0.0, row[t.z] ?: 0.0, row[t.radius] ?: 0.0)
                }
                Place(id, row[t.title]!!, row[t.kind]!!, row[t.safe] ?: false, shape)
            }
        } ?: emptyList()
        // Must follow every assignment to all, or safeShapes, areas and anySound go stale.
        changed()
        val names = all.joinToString(", ") { it.title }.ifEmpty { "none" }
        log.info("Loaded ${all.size} place(s), ${safeShapes.size} of them safe zones: $names")
    }

    /** Add a place. Calls [then] with false if that id is already taken. */
    fun add(place: Place, then: (Boolean) -> Unit) {
        val t = dev.decimated.server.db.Places
        Db.async("Adding a place", { db ->
            try {
                db.insert(t) {
                    set(t.id, place.id)
                    set(t.title, place.title)
                    set(t.kind, place.kind)
                    set(t.safe, place.safe)
                    set(t.world, place.world)
                    set(t.sound, place.sound?.let { gson.toJson(it) })
                    when (val s = place.shape) {
                        is SafeZones.Circle -> {
                            set(t.shape, "circle")
                            set(t.x, s.x)
                            set(t.z, s.z)
                            set(t.radius, s.radius)
                        }
                        is SafeZones.Box -> {
                            set(t.shape, "box")
                            set(t.minX, s.minX); set(t.minY, s.minY); set(t.minZ, s.minZ)
                            set(t.maxX, s.maxX); set(t.maxY, s.maxY); set(t.maxZ, s.maxZ)
                        }
                    }
                }
                true
            } catch (e: Exception) {
                // A taken id is recognised only by "duplicate key" in the message of the exception
                // or its cause; any other failure is rethrown.
                if (e.message?.contains("duplicate key") == true ||
                    e.cause?.message?.contains("duplicate key") == true) false else throw e
            }
        }) { created ->
            if (created) {
                // Memory changes only after the insert succeeds, and a new list replaces the old
                // one, so a list already read is never changed under its reader.
                all = all + place
                changed()
                log.info("Created ${place.describe()}")
            }
            then(created)
        }
    }

    /** Edit a place. Only the given fields change; a sound is set or cleared. Calls [then] with
     *  whether the place existed. */
    fun update(id: String, title: String? = null, kind: String? = null, safe: Boolean? = null,
               sound: SafeZones.Sound? = null, clearSound: Boolean = false,
               then: (Boolean) -> Unit) {
        // The lookup ignores case, so the database row is matched by the stored id rather than the
        // id as given.
        val place = find(id) ?: return then(false)
        val t = dev.decimated.server.db.Places
        Db.async("Updating a place", { db ->
            db.update(t) {
                title?.let { v -> set(t.title, v) }
                kind?.let { v -> set(t.kind, v) }
                safe?.let { v -> set(t.safe, v) }
                sound?.let { v -> set(t.sound, gson.toJson(v)) }
                if (clearSound) set(t.sound, null)
                where { t.id eq place.id }
            }
        }) {
            // The found Place is edited in place, so anyone holding it sees the new values.
            title?.let { place.title = it }
            kind?.let { place.kind = it }
            safe?.let { place.safe = it }
            sound?.let { place.sound = it }
            if (clearSound) place.sound = null
            changed()
            log.info("Updated ${place.describe()}")
            then(true)
        }
    }

    /** Remove a place. Calls [then] with whether there was one. */
    fun remove(id: String, then: (Boolean) -> Unit) {
        val place = find(id) ?: return then(false)
        val t = dev.decimated.server.db.Places
        Db.async("Removing a place", { db -> db.delete(t) { it.id eq place.id } }) { _ ->
            all = all.filter { it !== place }
            changed()
            log.info("Removed ${place.title}")
            then(true)
        }
    }

    fun start() = load()
}
