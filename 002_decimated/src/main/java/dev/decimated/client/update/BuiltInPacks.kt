package dev.decimated.client.update

import dev.decimated.Decimated
import dev.decimated.client.Client
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.PackLocationInfo
import net.minecraft.server.packs.PackSelectionConfig
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.PathPackResources
import net.minecraft.server.packs.repository.BuiltInPackSource
import net.minecraft.server.packs.repository.KnownPack
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackSource
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModList
import net.neoforged.neoforge.event.AddPackFindersEvent
import java.nio.file.Files
import java.util.Optional

/**
 * Resource packs bundled in the mod jar, registered as built-in client packs.
 */
object BuiltInPacks {
    /**
     * This id is also used as the KnownPack id, so it identifies the pack in the repository and in
     * the saved pack selection.
     */
    const val LAST_DAYS_ID = "decimated/last_days"

    /**
     * True for a `mod/` pack id whose comma-separated list of mod ids
     * includes this mod, e.g. `mod/decimated,minecraft`.
     */
    @JvmStatic
    fun isDecimatedAssets(id: String): Boolean =
        id.startsWith("mod/") && "decimated" in id.removePrefix("mod/").split(',')

    fun register(modBus: IEventBus) {
        modBus.addListener(AddPackFindersEvent::class.java) { event ->
            if (event.packType != PackType.CLIENT_RESOURCES) return@addListener
            // Null when the mod container or the pack's pack.mcmeta can't be found, and then the
            // source adds nothing.
            val lastDays = pack(
                LAST_DAYS_ID,
                "resourcepacks/last_days",
                "LAST DAYS"
            )
            // The source may be asked more than once and hands back the same Pack each time.
            event.addRepositorySource { add ->
                lastDays?.let { add.accept(it) }
            }
        }
    }

    private fun pack(id: String, path: String, title: String): Pack? {
        val info = ModList.get().getModContainerById("decimated").orElse(null)
            ?.modInfo ?: return null
        val root = info.owningFile.file.findResource(path)
        if (!Files.exists(root.resolve("pack.mcmeta"))) {
            Decimated.LOG.warn("[Decimated] The {} pack isn't in the mod ({} missing from the jar)", title, path)
            return null
        }
        return Pack.readMetaAndCreate(
            PackLocationInfo(
                id,
                Component.literal(title),
                PackSource.BUILT_IN,
                Optional.of(KnownPack("decimated", id, info.version.toString()))
            ),
            BuiltInPackSource.fromName { PathPackResources(it, root) },
            PackType.CLIENT_RESOURCES,
            // Required, and fixed at the bottom of the pack list.
            PackSelectionConfig(true, Pack.Position.BOTTOM, true)
        )
    }

    /**
     * Deletes old downloaded `Decimated-*.zip` packs that aren't selected, and
     * the old pack folder. If an old pack is still selected, it is switched off
     * on the main thread.
     */
    fun removeDownloadedPacks() {
        val mc = Client.mc
        try {
            // The selection is copied before deleting, so a selected pack file is kept and
            // switched off further down instead.
            val active = mc.options.resourcePacks.toList()
            listOf(mc.resourcePackDirectory, Client.DIR.resolve("pack")).forEach { dir ->
                if (!Files.isDirectory(dir)) return@forEach
                // The listing is collected and the stream closed before any file is deleted.
                Files.list(dir).use { stream -> stream.toList() }
                    .filter { isOldDownloadedPack(it.fileName.toString()) && "file/${it.fileName}" !in active }
                    .forEach { runCatching { Files.deleteIfExists(it) } }
            }
            // Only succeeds once the folder is empty.
            runCatching { Files.deleteIfExists(Client.DIR.resolve("pack")) }

            // If an old pack is still on, switch it off rather than leave a pack
            // that can no longer be found.
            if (active.none { it.startsWith("file/Decimated-") }) return
            // The pack repository and options are changed only on the main thread, and this may
            // run later than the return.
            mc.execute {
                val repository = mc.resourcePackRepository
                val remaining = repository.selectedIds.filterNot { it.startsWith("file/Decimated-") }
                repository.setSelected(remaining)
                // This writes the reduced selection back into the options.
                mc.options.updateResourcePacks(repository)
                Decimated.LOG.info("[Decimated] Switched off the old downloaded resource pack")
            }
        } catch (e: Exception) {
            // Cleanup failures are only logged and never reach the caller.
            Decimated.LOG.warn("[Decimated] Couldn't clean up the old resource pack: {}", e.toString())
        }
    }

    /** An old downloaded pack file: `Decimated-*.zip`. */
    private fun isOldDownloadedPack(name: String): Boolean =
        name.startsWith("Decimated-") && name.lowercase().endsWith(".zip")
}
