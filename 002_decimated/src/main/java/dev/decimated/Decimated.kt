/*
 * Serves as the mod's entry point: the loader builds the class with the mod event bus, and
 * building it registers every feature's content, while the companion holds the mod ID, a shared
 * logger and the lazily resolved site address.
 */
package dev.decimated

import com.mojang.logging.LogUtils
import dev.decimated.corpse.CorpseContent
import dev.decimated.gear.GearContent
import dev.decimated.items.DecimatedItems
import dev.decimated.items.MilitaryGear
import dev.decimated.prone.Prone
import dev.decimated.region.RegionNetwork
import dev.decimated.server.ServerSide
import dev.decimated.server.game.ContainerLootModifier
import dev.decimated.soldier.SoldierContent
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.common.NeoForge
import org.slf4j.Logger
import java.util.Properties

@Mod(Decimated.MOD_ID)
class Decimated(modBus: IEventBus) {
    init {
        GearContent.register(modBus)
        SoldierContent.register(modBus)
        DecimatedItems.register(modBus)
        MilitaryGear.register(modBus)
        CorpseContent.register(modBus)
        RegionNetwork.register(modBus)
        Prone.register(modBus)
        ContainerLootModifier.register(modBus)
        // Unlike the calls above, which take the mod bus, server-side handlers go on the global
        // NeoForge game event bus.
        ServerSide.register(NeoForge.EVENT_BUS)
    }

    companion object {
        const val MOD_ID = "decimated"

        /**
         * The site the mod talks to. Read from the `decimated.properties` resource (key `site`);
         * the `decimated.site` system property overrides it. Trailing slashes are trimmed.
         */
        val SITE: String by lazy {
            // A missing resource returns null early and runCatching swallows any load failure, so
            // the baked value is then null; a baked value not starting with "http" is also passed
            // over for the fallback.
            val baked = runCatching {
                (Decimated::class.java.getResourceAsStream("/decimated.properties") ?: return@runCatching null)
                    .use { input -> Properties().apply { load(input) }.getProperty("site") }
            }.getOrNull()
            (System.getProperty("decimated.site")
                ?: baked?.takeIf { it.startsWith("http") }
                ?: "https://game-host.example").trimEnd('/')
        }

        val LOG: Logger = LogUtils.getLogger()
    }
}
