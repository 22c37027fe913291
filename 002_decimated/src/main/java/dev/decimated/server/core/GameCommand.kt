package dev.decimated.server.core

// A gameplay chat command, registered with Brigadier by GameCommands.
abstract class GameCommand(val name: String) {

    // Permission node needed by players (see Perms); null lets everyone use it.
    open val permission: String? = null

    // Shown when run() returns false.
    open val usage: String = "/$name"

    /**
     * Each alias is registered as its own top-level command. The cooldown is keyed by name, so all
     * aliases share one cooldown.
     */
    open val aliases: List<String> = emptyList()

    // Refused while the database is offline.
    open val requiresDatabase: Boolean = false

    // Per-player wait between uses.
    open val cooldownSeconds: Int = 0

    // Returns false to show the usage. Throws CommandError for a message in red.
    abstract fun run(ctx: CommandCtx): Boolean

    // Completions for the last word in ctx.args; GameCommands keeps those that match it.
    open fun tab(ctx: CommandCtx): List<String> = emptyList()
}
