package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.GameCommand
import net.neoforged.fml.ModList

/** Shows a player all the credited mods and resource packs/texture packs we use. */
class CreditsCommand : GameCommand("credits") {
  override fun run(ctx: CommandCtx): Boolean {
    // every loaded mod except the game and the loader themselves
    val mods = ModList.get().mods.filter { it.modId !in setOf("minecraft", "neoforge") }
      .joinToString("&7, &f") { it.displayName }
    ctx.reply("&6&lDecimated is built on the work of:")
    // The line is left out when only the game and the loader are loaded.
    if (mods.isNotEmpty()) ctx.reply("&7Mods: &f$mods")
    ctx.reply("&7Resource packs: &fLAST DAYS")
    ctx.reply("&7Server: &fNeoForge&7, &fMinecraft")
    ctx.reply("&7Inspired by: &fDecimation by ModAuthor")
    ctx.reply("&7Full credits: &bhttps://project.example/credits")
    return true
  }
}
