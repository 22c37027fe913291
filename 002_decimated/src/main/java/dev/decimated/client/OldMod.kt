package dev.decimated.client

import dev.decimated.Decimated
import dev.decimated.client.update.RequiredMods
import java.nio.file.Files
import net.neoforged.fml.ModList
import net.neoforged.fml.loading.FMLPaths

/** Takes care of the old mod jars the single jar replaces. */
object OldMod {
    /** Mod ids that are part of this mod now. */
    private val MERGED = listOf("decimatedclient", "decimatedlib")

    /**
     * Errors are logged, never thrown, so start-up continues.
     */
    fun remove() {
        try {
            val oldConfig = FMLPaths.CONFIGDIR.get().resolve("decimatedclient")
            // A leftover staged jar of the old mod.
            Files.deleteIfExists(oldConfig.resolve("pending").resolve("decimatedclient.jar"))

            for (id in MERGED) {
                // Ids that aren't loaded, or aren't loaded from a regular file, are skipped.
                val jar = ModList.get().getModFileById(id)
                    ?.file?.filePath?.takeIf { Files.isRegularFile(it) }
                    ?: continue
                // The jar is in use, so it goes when the game closes.
                RequiredMods.removeLater(jar)
                Client.toast(
                    "Decimated",
                    "The old $id mod is removed when Minecraft closes"
                )
                Decimated.LOG.info(
                    "[Decimated] {} ({}) is part of Decimated now; it's removed when Minecraft closes",
                    id, jar.fileName
                )
            }
        } catch (e: Exception) {
            Decimated.LOG.warn("[Decimated] Couldn't remove the old mods: {}", e.toString())
        }
    }
}
