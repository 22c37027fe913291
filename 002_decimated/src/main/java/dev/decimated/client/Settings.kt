package dev.decimated.client

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dev.decimated.Decimated
import dev.decimated.client.gfx.Capes
import dev.decimated.client.gfx.MenuMusic
import net.neoforged.fml.loading.FMLPaths
import java.nio.file.Files
import java.nio.file.Path

/**
 * The client settings on this device, saved to `settings.json` in the client's directory.
 */
object Settings {
    /** The minimap zoom steps. */
    val ZOOMS = listOf(0.5, 1.0, 2.0, 4.0)

    val SIZES = listOf("small", "medium", "large")

    val PRONE_MODES = listOf("toggle", "hold")

    /** The fields are the settings: serialized as-is, so fields missing from an older
     *  settings file keep their defaults. */
    class Values {
        var minimap = true
        var minimapSize = "medium"
        var minimapZoom = 1.0
        var clanMarkers = true
        var pickupFeed = true
        var itemTooltips = true
        var hordeWarning = true
        var screenEffects = true
        /** Whether the main menu has music. */
        var menuMusic = true
        /** Whether prone toggles or is held. */
        var proneMode = "toggle"
        /** Whether the minimap rotates with you or keeps north up. */
        var minimapNorthUp = false
        /** One of the minimap shapes, or null when none was chosen. */
        var minimapShape: String? = null
        /** Draws your own body in first person. */
        var experimentalFirstPersonBody = false
        /** Shows the capes. */
        var experimentalCapes = false
        /** The newest update the player has seen. */
        var lastSeenUpdate = ""
    }

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val file = Client.DIR.resolve("settings.json")

    /** The old config/decimatedclient/settings.json, read when the new file doesn't exist. */
    private val oldFile: Path = FMLPaths.CONFIGDIR.get()
        .resolve("decimatedclient").resolve("settings.json")

    /**
     * Runs load() while the object initializes, so gson, file and oldFile must stay declared above
     * this line. watchers is created after it, which works only because load() never touches
     * watchers.
     */
    var values: Values = load()
        private set

    /**
     * Builds a new list on each read, so callers can't share or change a stored one.
     */
    val MINIMAP_SHAPES: List<String>
        get() = listOf("square", "circle", "hexagon")

    private fun load(): Values {
        val values = try {
            val source = when {
                Files.exists(file) -> file
                // The old file is only ever read. save() always writes the new file, so after one
                // save the old file is no longer consulted.
                Files.exists(oldFile) -> oldFile
                else -> null
            }
            if (source != null)
                // Gson returns null for an empty file, so an empty file also yields the defaults.
                gson.fromJson(Files.readString(source), Values::class.java) ?: Values()
            else Values()
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't read the settings ({}); using the defaults", e.toString())
            Values()
        }
        apply(values)
        return values
    }

    /** Runs fn after every save. */
    fun onChange(fn: () -> Unit) { watchers.add(fn) }

    private val watchers = ArrayList<() -> Unit>()

    /** Pushes the settings that take effect right away. */
    private fun apply(v: Values) {
        Capes.enabled = v.experimentalCapes
        MenuMusic.enabled = v.menuMusic
    }

    fun save() {
        apply(values)
        // Watchers run before the write, so they see the new values even if writing fails.
        // runCatching keeps one failing watcher from stopping the others or the save.
        watchers.forEach { runCatching(it) }
        try {
            // Needed on the first save, when the client directory may not exist yet.
            Files.createDirectories(file.parent)
            Files.writeString(file, gson.toJson(values))
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't save the settings: {}", e.toString())
        }
    }
}
