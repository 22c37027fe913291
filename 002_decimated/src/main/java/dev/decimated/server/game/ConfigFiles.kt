package dev.decimated.server.game

import java.nio.file.Files
import java.nio.file.Path
import net.neoforged.fml.loading.FMLPaths

/**
 * Reads configuration files from the config directory, bootstrapping them
 * from the old plugin data directory or bundled defaults.
 */
object ConfigFiles {

    private val dir: Path = FMLPaths.CONFIGDIR.get().resolve("decimated")
    private val oldDir: Path = FMLPaths.GAMEDIR.get()
        .resolve("plugins").resolve("VortexScript").resolve("data").resolve("decimated")

    /** Path to a file in the config directory (may not exist yet). */
    fun path(name: String): Path = dir.resolve(name)

    /**
     * Lookup order is: existing config file, then a one-time copy from the old directory, then the
     * bundled default, then an empty JSON object. An existing file is never overwritten.
     */
    fun read(name: String): String {
        val file = dir.resolve(name)
        if (!Files.exists(file)) {
            Files.createDirectories(dir)
            val old = oldDir.resolve(name)
            if (Files.exists(old)) {
                Files.copy(old, file)
            } else {
                val resource = ConfigFiles::class.java.getResourceAsStream("/defaults/$name")
                if (resource != null) resource.use { Files.copy(it, file) } else Files.writeString(file, "{}")
            }
        }
        return Files.readString(file)
    }

    /**
     * Replaces the whole file.
     */
    fun write(name: String, text: String) {
        Files.createDirectories(dir)
        Files.writeString(dir.resolve(name), text)
    }
}
