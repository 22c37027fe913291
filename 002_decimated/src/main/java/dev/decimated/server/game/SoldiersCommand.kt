/*
 * Handles the admin soldiers command. Tab completion depends on how many arguments have been
 * typed. The run method branches on the first argument: the wild pool, a listing of every post, or
 * one named place. Each branch reads and changes state only through Soldiers (posts, counts,
 * outfits, wild settings, live entities) and answers with colour-coded replies. Bad input throws
 * CommandError, so the usage text comes back only when the first argument is missing.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import java.util.Locale
import kotlin.random.Random

/** /soldiers list · /soldiers <place> [on|off|<n>|dress [random]|respawn] · /soldiers wild [on|off|<n>|set|spawn]. */
class SoldiersCommand : GameCommand("soldiers") {
    override val permission = "decimated.admin"
    override val requiresDatabase = true
    override val usage = "/soldiers <list | <place> [<0-20> | on | off | dress [random] | respawn]>"

    /**
     * Whole numbers print with no decimal point and others with one decimal in Locale.ROOT, so 6.0
     * shows as "6" and 2.5 as "2.5", always with a dot.
     */
    private fun fmt(d: Double) = if (d == kotlin.math.floor(d)) d.toLong().toString() else "%.1f".format(Locale.ROOT, d)

    override fun tab(ctx: CommandCtx): List<String> = when (ctx.args.size) {
        1 -> listOf("list", "wild") + Places.all.map { it.id }
        2 -> when (ctx.arg(0)?.lowercase()) {
            "list" -> emptyList()
            "wild" -> listOf("on", "off", "set", "spawn", "6", "10")
            else -> listOf("on", "off", "dress", "respawn", "1", "2", "4", "6")
        }
        // This level looks only at the second argument, so "set" offers wild setting names and
        // "dress" offers random whatever the first argument was.
        3 -> when (ctx.arg(1)?.lowercase()) {
            "set" -> Soldiers.WILD_SETTINGS.keys.toList()
            "spawn" -> listOf("soldier", "survivor")
            "dress" -> listOf("random")
            else -> emptyList()
        }
        // Only a second argument of "spawn" gets fourth-argument suggestions.
        4 -> if (ctx.arg(1)?.lowercase() == "spawn") listOf("near", "far") else emptyList()
        else -> emptyList()
    }

    override fun run(ctx: CommandCtx): Boolean {
        val target = ctx.arg(0)?.lowercase() ?: return false

        if (target == "wild") {
            // The wild pool has its own post record, which goes to setEnabled and setCount just as
            // a place's record does.
            val wild = Soldiers.wild()
            when (val action = ctx.arg(1)?.lowercase()) {
                null -> {
                    // The live count is looked up by the wild key in Soldiers.all(), and a missing
                    // entry counts as 0.
                    ctx.reply(
                        (if (wild.enabled) "&eThe wild&7: &aon" else "&eThe wild&7: &coff") +
                            "&7, ${Soldiers.all()[wild.key]?.size ?: 0} out there now, at most ${wild.count}.",
                    )
                    Soldiers.WILD_SETTINGS.forEach { (key, s) ->
                        ctx.reply("&7  $key &f${fmt(Soldiers.wildSetting(key))} &8(${s.about})")
                    }
                }
                "on", "off" -> {
                    Soldiers.setEnabled(wild, action == "on")
                    ctx.reply(
                        if (action == "on")
                            "&aSoldiers and survivors turn up in the wild again."
                        else
                            "&7No more soldiers or survivors in the wild (those out there stay until nobody's near).",
                    )
                }
                "set" -> {
                    // Each missing or unknown part throws a hint that lists the valid keys or the
                    // setting's min and max.
                    val key = ctx.arg(2)?.lowercase() ?: throw CommandError(
                        "Use /soldiers wild set <${Soldiers.WILD_SETTINGS.keys.joinToString("|")}> <value>.",
                    )
                    val setting = Soldiers.WILD_SETTINGS[key]
                        ?: throw CommandError("Settings: ${Soldiers.WILD_SETTINGS.keys.joinToString(", ")}.")
                    val value = ctx.arg(3)?.toDoubleOrNull()
                        ?: throw CommandError("A number from ${fmt(setting.min)} to ${fmt(setting.max)}.")
                    // This branch does no range check of its own. The reply reads the value back
                    // through wildSetting, so it shows what was stored rather than what was typed.
                    Soldiers.setWildSetting(key, value)
                    ctx.reply("&aThe wild: $key is ${fmt(Soldiers.wildSetting(key))} &7(${setting.about}).")
                }
                "spawn" -> {
                    // The spawn is placed around the calling player, so the console cannot use it.
                    val player = ctx.player ?: throw CommandError("Run this in game.")
                    // A role other than soldier or survivor becomes null here, and a coin flip
                    // picks one below.
                    val role = ctx.arg(2)?.lowercase()?.takeIf { it == "soldier" || it == "survivor" }
                    // Anything but "far", including no word at all, means near. Near passes 3.0
                    // and 6.0 as the bounds, while far passes the wild min and max settings.
                    val near = ctx.arg(3)?.lowercase() != "far"
                    val entity = Soldiers.spawnWild(
                        player.serverLevel(), player,
                        role ?: if (Random.nextBoolean()) "soldier" else "survivor",
                        if (near) 3.0 else Soldiers.wildSetting("min"),
                        if (near) 6.0 else Soldiers.wildSetting("max"),
                    ) ?: throw CommandError("No open ground found nearby. Try somewhere else.")
                    ctx.reply("&aA ${entity.role} (${entity.customName?.string}) turned up at ${entity.blockX}, ${entity.blockY}, ${entity.blockZ}.")
                }
                else -> {
                    // Any other word must be an integer in 0..20, so both "abc" and 25 throw.
                    val count = action.toIntOrNull()
                    if (count == null || count !in 0..20) throw CommandError("A number from 0 to 20, on or off.")
                    Soldiers.setCount(wild, count)
                    ctx.reply("&aAt most $count soldiers and survivors in the wild at once.")
                }
            }
            return true
        }

        if (target == "list") {
            val counts = Soldiers.all()
            // Posts that are off, have a count of 0 and have no outfit are hidden, so untouched
            // places do not crowd the list.
            val places = Soldiers.posts().filter { it.enabled || it.count > 0 || it.outfit != null }
            if (places.isEmpty()) ctx.reply("&7No soldiers anywhere. &f/soldiers <place> <count>&7, then &fon&7.")
            places.forEach { p ->
                val title = Soldiers.circle(p.kind, p.name)?.title ?: "&c(gone)"
                // For example, 2 live soldiers with a count of 4 prints "2/4".
                val alive = counts[p.key]?.size ?: 0
                ctx.reply(
                    "&e${p.name} &7(&f$title&7): " + (if (p.enabled) "&aon" else "&coff") +
                        "&7, $alive/${p.count} soldiers, " + (if (p.outfit != null) "own outfit" else "random outfits"),
                )
            }
            return true
        }

        // The place must exist as a circle before its post record is fetched.
        val post = Soldiers.circle("place", target)
            ?: throw CommandError("There's no place called $target (/place list).")
        val what = Soldiers.post("place", target)

        when (val action = ctx.arg(1)?.lowercase()) {
            null -> {
                val alive = Soldiers.all()[what.key]?.size ?: 0
                ctx.reply(
                    "&e${post.title}&7: " + (if (what.enabled) "&aon" else "&coff") +
                        "&7, $alive/${what.count} soldiers, " +
                        (what.outfit?.let { "own outfit (${it.values.joinToString(", ") { it.substringAfter(':') }})" } ?: "random outfits"),
                )
            }
            "on", "off" -> {
                Soldiers.setEnabled(what, action == "on")
                ctx.reply(
                    if (action == "on") "&aSoldiers on at ${post.title}&7 (${what.count})." +
                        (if (what.count == 0) " &eIt's at 0: /soldiers $target <count>" else "")
                    else "&7Soldiers off at ${post.title}: they leave within a few seconds.",
                )
            }
            "dress" -> {
                // "random" clears the outfit by storing null. Anything else copies what the caller
                // is wearing.
                if (ctx.arg(2)?.lowercase() == "random") {
                    Soldiers.setOutfit(what, null)
                    ctx.reply("&aSoldiers at ${post.title} dress at random again.")
                } else {
                    val player = ctx.player ?: throw CommandError("Run this in game: they copy what you wear.")
                    val outfit = Soldiers.outfitOf(player)
                    Soldiers.setOutfit(what, outfit)
                    // An empty outfit prints as "nothing".
                    ctx.reply("&aSoldiers at ${post.title} now wear your outfit: &f${outfit.values.joinToString(", ") { it.substringAfter(':') }.ifEmpty { "nothing" }}&a.")
                }
            }
            "respawn" -> {
                // The reply reports how many were removed and only promises replacements when the
                // post is on and its count is above 0.
                val removed = Soldiers.respawn(what)
                ctx.reply(
                    if (what.enabled && what.count > 0)
                        "&aRespawning the soldiers at ${post.title}&7 ($removed taken away, ${what.count} coming)."
                    else
                        "&7Took away $removed soldier(s) at ${post.title}. &eNone come back while it's ${if (!what.enabled) "off" else "at 0"}.",
                )
            }
            else -> {
                val count = action.toIntOrNull()
                if (count == null || count !in 0..20) throw CommandError("A number from 0 to 20, on, off or dress.")
                Soldiers.setCount(what, count)
                ctx.reply("&aSoldiers at ${post.title}: $count." + (if (!what.enabled) " &eThey're off: /soldiers $target on" else ""))
            }
        }
        return true
    }
}
