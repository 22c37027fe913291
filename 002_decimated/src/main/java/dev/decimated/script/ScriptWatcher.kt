/*
 * Polls a script folder for edits: stamp() folds matching files into one number, and changed()
 * compares it with the stored value, returning true once per difference.
 */
package dev.decimated.script

import java.nio.file.Files
import java.nio.file.Path

class ScriptWatcher(private val folder: Path) {
    private var last = stamp()

    private fun stamp(): Long = try {
        Files.walk(folder, 4).use { paths ->
            paths.filter {
                val name = it.fileName?.toString().orEmpty()
                (name.endsWith(".js") || name.endsWith(".mjs") || name.endsWith(".json")) &&
                    !it.toString().contains("node_modules")
            }.mapToLong { Files.getLastModifiedTime(it).toMillis() + it.toString().hashCode() }.sum()
        }
    } catch (e: Exception) {
        0L
    }

    fun changed(): Boolean {
        val now = stamp()
        if (now != last) {
            last = now
            return true
        }
        return false
    }
}
