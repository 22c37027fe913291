package dev.decimated.server.game

import dev.decimated.server.ServerConfig
import dev.decimated.server.core.Events
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.GameCommands
import dev.decimated.server.core.Log
import dev.decimated.server.core.Tasks

/**
 * The one place every gameplay module is brought up at startup. Decimated's gameplay lives in these
 * modules, each a Kotlin object with a `start()` (and some a `stop()`).
 *
 * Each module loads on its own: a crash is logged and the server carries on without that module. The boot line
 * at the end counts the failures.
 */
object Game {

    private val log = Log("Startup")

    fun start(config: ServerConfig) {
        val startedAt = System.currentTimeMillis()
        var failed = 0
        // Set before any module starts; stop() clears it before tearing modules down.
        Events.running = true
        val serverThread = Thread.currentThread()
        for ((name, boot) in modules) {
            val tookAt = System.currentTimeMillis()
            // Dumps the server thread's and database threads' stacks every 15 seconds while this module loads.
            val watchdog = watch(name, serverThread)
            try {
                boot()
                log.info("Loaded $name (${System.currentTimeMillis() - tookAt}ms)")
            } catch (e: Exception) {
                failed++
                log.error("Failed to load $name", e)
            } finally {
                // Runs whether boot() returned or threw, so the dumps stop as soon as this module
                // is done; the interrupt wakes sleep() and ends the loop.
                watchdog.interrupt()
            }
        }
        // Clear lag and players start after every listed module, without a watchdog, but their
        // failures still count toward the boot line.
        try {
            ClearLag.start(config.clearLag)
        } catch (e: Exception) {
            failed++
            log.error("Failed to load clear lag", e)
        }
        try {
            PlayerLifecycle.start()
        } catch (e: Exception) {
            failed++
            log.error("Failed to load players", e)
        }
        val totalMs = System.currentTimeMillis() - startedAt
        if (failed > 0) log.warn("Decimated loaded in $totalMs" + "ms, but $failed module(s) failed. See the errors above.")
        else log.info("Decimated loaded in ${totalMs}ms")
    }

    /**
     * The modules in the order they come up, each a name for the log and its start.
     */
    private val modules: List<Pair<String, () -> Unit>> = listOf(
        "economy" to { Economy.load() },
        "quests" to { Quests.load() },
        "loot protector" to { LootProtector.start() },
        "loot chests" to { LootChests.start() },
        "backpacks" to { Backpacks.start() },
        "supply crates" to { Crates.start() },
        "quest board" to { QuestBoard.start() },
        "dealers" to { Dealers.start() }, "service NPCs" to { ServiceNpcs.start() },
        "survivors" to { Survivors.start() }, "npcs" to { Npcs.start() },
        "places" to { Places.start() }, "safe zones" to { SafeZones.start() },
        "areas" to { Areas.start() }, "soldiers" to { Soldiers.start() },
        "god mode" to { GodMode.start() },
        "survival" to { Survival.start() }, "spawn rules" to { SpawnRules.start() },
        "zombie speed" to { ZombieSpeed.start() }, "noise" to { Noise.start() },
        "explosions" to { Explosions.start() },
        "hordes" to { Hordes.start() },
        "clans" to { Clans.start() }, "traps" to { Traps.start() },
        "graves" to { Graves.start() },
        "combat" to { Combat.start() },
        "gear" to { Gear.start() },
        "crafting" to { Crafting.start() },
        "furniture" to { Furniture.start() }, "old items" to { LegacyItems.start() },
        "dev server" to { DevServer.start() }, "server list message" to { Motd.start() },
        "tips" to { Tips.start() }, "creative ESP" to { Esp.start() },
        "weapon effects" to { WeaponEffects.start() },
        "biome notices" to { Biomes.start() },
        "performance" to { Performance.start() }
    )

    /**
     * Registers the game's commands.
     */
    fun registerCommands() {
        GameCommands.add(
            PlaceCommand(), SoldiersCommand(), QuestsCommand(), ClanCommand(), ClanChatCommand(), TopCommand(),
            HomeCommand(), SetHomeCommand(), SetSpawnCommand(), SpawnCommand(), ClearLagCommand(), UnlocksCommand(),
            HealCommand(), StatsCommand(), CrateCommand(), DAdminCommand(), ShopCommand(), LootChestCommand(),
            CreditsCommand()
        )
    }

    /**
     * Reloads the economy and quest data and restarts the dealers. It is not the full boot.
     *
     * @return the error message if reloading failed, or null on success.
     */
    fun reloadConfigs(): String? {
        return try {
            // The three steps run in order, and the first failure skips the rest, so the dealers
            // restart only after both files load.
            Economy.load()
            Quests.load()
            Dealers.start()
            null
        } catch (e: Exception) {
            log.error("Reloading economy.json / quests.json failed", e)
            // Falls back to toString() when the exception has no message, so the caller never gets
            // null on failure.
            e.message ?: e.toString()
        }
    }

    fun stop() {
        Events.running = false
        Crates.stop()
        Gear.stop()
        Backpacks.stop()
        ServiceNpcs.stop()
        LootProtector.stop()
        LootChests.stop()
        // Failures while stopping safe zones and graves are ignored.
        runCatching { SafeZones.stop() }
        runCatching { Graves.stop() }
        Tasks.clear()
    }

    /**
     * Dumps thread stacks to the console every 15s while [module] is being loaded in case it starts hanging up.
     */
    private fun watch(module: String, serverThread: Thread): Thread {
        val watchdog = Thread({
            try {
                var waitedSeconds = 0
                while (true) {
                    Thread.sleep(15_000)
                    // The total wait so far, so successive dumps report 15s, 30s, 45s and so on.
                    waitedSeconds += 15
                    val out = StringBuilder("Starting $module has taken ${waitedSeconds}s. Where things are:\n")
                    for ((t, stack) in Thread.getAllStackTraces()) {
                        // Only the server thread and threads named "Decimated database…" are
                        // dumped; every other thread is skipped.
                        if (t !== serverThread && !t.name.startsWith("Decimated database")) continue
                        out.append("  \"").append(t.name).append("\" ").append(t.state).append('\n')
                        // At most 40 frames per thread, to keep each dump bounded.
                        for (frame in stack.take(40)) out.append("      at ").append(frame).append('\n')
                    }
                    log.warn(out.toString())
                }
            } catch (_: InterruptedException) {
                // The module finished loading.
            }
        }, "Decimated startup watchdog")
        // Daemon, so a watchdog that is somehow never interrupted cannot keep the JVM from
        // exiting.
        watchdog.isDaemon = true
        watchdog.start()
        return watchdog
    }

}
