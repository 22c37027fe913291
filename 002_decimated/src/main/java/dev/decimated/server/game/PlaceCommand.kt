/*
 * Implements the admin /place command. The run method dispatches on the first argument to
 * subcommands that create, edit, list or locate named places, and tab offers completions for the
 * same words. Creating a place takes either a radius, giving a circle centred on the player's
 * block, or the two corners the player selected through SafeZones; the result is handed to
 * Places.add. Edits go through Places.update with only the changed field named. Places reports
 * back through an ok callback, so success and missing-id replies are sent from inside that
 * callback. Bad input throws CommandError, and run returns false only for a missing or unknown
 * action.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server
import dev.decimated.server.core.tell
import net.minecraft.server.level.ServerPlayer

/**
 * Places: named areas, either a circle around the player or a box selected with the wand,
 * optionally marked as safe zones and given a looping sound.
 */
class PlaceCommand : GameCommand("place") {
    override val aliases = listOf("area", "safezone")
    override val permission = "decimated.admin"
    override val requiresDatabase = true
    override val usage = "/place <wand | pos1 | pos2 | clear | create <id> <radius|box|full> <kind|safe> <name...> | safe <id> on|off | sound <id> <sound|off> [seconds] [volume] [pitch] | rename <id> <name...> | kind <id> <kind> | remove <id> | list | info>"

    /**
     * Used only for completing the first argument; a new branch in run needs its word added here
     * to be suggested.
     */
    private val actions = listOf("wand", "pos1", "pos2", "clear", "create", "safe", "sound", "rename", "kind", "remove", "list", "info")
    /**
     * These are suggestions only: kind() accepts any word matching kindPattern.
     */
    private val kinds = listOf("town", "city", "village", "base", "camp", "outpost", "landmark", "safe")
    private val soundExamples = listOf("off", "minecraft:music_disc.cat", "minecraft:music_disc.pigstep",
        "minecraft:music.menu", "minecraft:ambient.cave", "minecraft:block.campfire.crackle")
    /**
     * Checked only by create. The other subcommands lowercase the id and pass it to Places
     * unchecked, so an id that fails this pattern there just gets the missing-place reply.
     */
    private val idPattern = Regex("^[a-z0-9_-]{1,32}$")
    private val kindPattern = Regex("^[a-z_]{1,20}$")
    /**
     * run does not lowercase the sound name before matching, so "Minecraft:Foo" is rejected while
     * "music_disc.cat" passes and gets a namespace added later.
     */
    private val soundPattern = Regex("^([a-z0-9_.-]+:)?[a-z0-9_./-]+$")  // a resource location, namespace optional

    private fun inGame(ctx: CommandCtx): ServerPlayer = ctx.player ?: throw CommandError("Run this in game.")

    /**
     * Joins every argument from index from onward. For example, args create, mill, 150, town, Old,
     * Mill with from 4 give "Old Mill". The section sign and & are refused so a title cannot carry
     * formatting codes into the &-coded replies it is embedded in.
     */
    private fun title(ctx: CommandCtx, from: Int): String {
        val title = ctx.args.drop(from).joinToString(" ").trim()
        if (title.isEmpty() || title.length > 40 || '\u00A7' in title || '&' in title)
            throw CommandError("Give it a name players see (up to 40 characters, no colour codes).")
        return title
    }

    /** A kind is a word; the shorthand "safe" is stored as "safe_zone". */
    private fun kind(value: String?): String {
        // Lowercases before checking, so "Military_Base" becomes "military_base". Typing
        // "safe_zone" directly is also accepted and has the same effect as "safe".
        val kind = (value ?: throw CommandError("Give it a kind: ${kinds.joinToString(", ")} (or your own, one word).")).lowercase()
        if (!kindPattern.matches(kind)) throw CommandError("A kind is one word: letters and _ (e.g. town, military_base).")
        return if (kind == "safe") "safe_zone" else kind
    }

    override fun run(ctx: CommandCtx): Boolean {
        // The id is taken from the second argument and lowercased for every subcommand, including
        // the ones that ignore it.
        val action = ctx.arg(0)?.lowercase() ?: return false
        val id = ctx.arg(1)?.lowercase()

        when (action) {
            "wand", "pos1", "pos2", "clear" -> {
                val player = inGame(ctx)
                when (action) {
                    "wand" -> {
                        player.inventory.add(SafeZones.wand())
                        tell(player, "&6Place Wand: &fleft-click a block for corner 1, right-click for corner 2, then &e/place create <id> box <kind> <name>&f.")
                        tell(player, "&7In creative, holding it shows places in orange and safe zones in green.")
                    }
                    "pos1" -> SafeZones.setCorner(player, 1, player.blockPosition())
                    "pos2" -> SafeZones.setCorner(player, 2, player.blockPosition())
                    else -> { SafeZones.clearSelection(player); ctx.reply("&7Selection cleared.") }
                }
                return true
            }

            "create" -> {
                val player = inGame(ctx)
                // The id is validated before the shape, kind and title, so errors are reported in
                // that order.
                if (id == null || !idPattern.matches(id)) throw CommandError("Give it an id: lowercase letters, numbers, - and _ (up to 32).")
                val shapeArg = ctx.arg(2)?.lowercase() ?: throw CommandError("Use /place create <id> <radius|box|full> <kind|safe> <name>.")
                val kind = kind(ctx.arg(3))
                val title = title(ctx, 4)
                val world = Server.levelName(player.level())

                // A purely numeric shape argument means a circle. For example, "150" gives radius
                // 150, while "0" or "6000" fail the range check.
                val shape: SafeZones.Zone = if (shapeArg.all { it.isDigit() }) {
                    // A bare number: a circle around where the player is standing.
                    val radius = shapeArg.toInt()
                    if (radius !in 1..5000) throw CommandError("The radius must be from 1 to 5000.")
                    // The centre is the player's block X and Z, not their exact position.
                    SafeZones.Circle(id, world, null, player.blockX.toDouble(), player.blockZ.toDouble(), radius.toDouble())
                } else {
                    if (shapeArg != "box" && shapeArg != "full")
                        throw CommandError("The shape is a radius (e.g. 150), box (your two corners) or full (your corners, every height).")
                    val box = SafeZones.selectionBox(player, id)
                        ?: throw CommandError("Select two corners first: /place wand, or /place pos1 and pos2.")
                    if (shapeArg == "full") {
                        // Falls back to the player's level when the selection's world name does
                        // not resolve.
                        val level = Server.level(box.world) ?: player.level()
                        // Keeps the selected X/Z footprint but spans the whole build height.
                        // maxBuildHeight is exclusive, hence the minus one.
                        SafeZones.Box(id, box.world, null, box.minX, level.minBuildHeight, box.minZ,
                            box.maxX, level.maxBuildHeight - 1, box.maxZ)
                    } else box
                }
                // The safe flag is derived from the kind only here. A later /place kind does not
                // change it, and /place safe sets it independently.
                val safe = kind == "safe_zone"
                Places.add(Places.Place(id, title, kind, safe, shape)) { ok ->
                    if (!ok) { tell(player, "&cThere's already a place called $id."); return@add }
                    // Corners are cleared only after a successful box or full create, so a
                    // duplicate-id failure keeps the selection for a retry.
                    if (shape is SafeZones.Box) SafeZones.clearSelection(player)
                    tell(player, "&aCreated ${if (safe) "safe zone" else kind.replace('_', ' ')} $title &7($id): ${shape.describe()}.")
                    if (!safe) tell(player, "&7Make it a safe zone too with &f/place safe $id on&7.")
                }
                return true
            }

            "rename" -> {
                if (id == null) throw CommandError("Use /place rename <id> <name>.")
                val title = title(ctx, 2)
                Places.update(id, title = title) { ok ->
                    ctx.reply(if (ok) "&aPlace $id is now called $title." else missing(id))
                }
                return true
            }

            "kind" -> {
                if (id == null) throw CommandError("Use /place kind <id> <kind>.")
                val kind = kind(ctx.arg(2))
                Places.update(id, kind = kind) { ok ->
                    ctx.reply(if (ok) "&aPlace $id is now a ${kind.replace('_', ' ')}." else missing(id))
                }
                return true
            }

            "safe" -> {
                val value = ctx.arg(2)?.lowercase()
                // The on/off value is parsed before the id check, and both failures give the same
                // usage message.
                val on = when (value) {
                    "on", "true", "yes" -> true
                    "off", "false", "no" -> false
                    else -> throw CommandError("Use /place safe <id> on|off.")
                }
                if (id == null) throw CommandError("Use /place safe <id> on|off.")
                Places.update(id, safe = on) { ok ->
                    ctx.reply(
                        if (!ok) missing(id)
                        else if (on) "&a$id is a safe zone now: no zombies, no damage, no PvP."
                        else "&e$id is no longer a safe zone."
                    )
                }
                return true
            }

            "sound" -> {
                val soundName = ctx.arg(2)
                if (id == null || soundName == null) throw CommandError("Use /place sound <id> <sound|off> [seconds] [volume] [pitch].")
                if (soundName.equals("off", true)) {
                    Places.update(id, clearSound = true) { ok ->
                        ctx.reply(if (ok) "&a$id no longer plays a sound." else missing(id))
                    }
                    return true
                }
                if (!soundPattern.matches(soundName))
                    throw CommandError("That isn't a sound id. Examples: minecraft:music_disc.cat, decimated:camp")
                // A missing argument takes its default (60 s, volume 1, pitch 1). A present but
                // non-numeric one becomes NaN so the range checks below reject it instead of
                // silently using the default. For example, "... ambient.cave 30" gives interval
                // 30, volume 1, pitch 1.
                val interval = ctx.arg(3)?.toDoubleOrNull() ?: if (ctx.arg(3) == null) 60.0 else Double.NaN
                val volume = ctx.arg(4)?.toDoubleOrNull() ?: if (ctx.arg(4) == null) 1.0 else Double.NaN
                val pitch = ctx.arg(5)?.toDoubleOrNull() ?: if (ctx.arg(5) == null) 1.0 else Double.NaN
                // The explicit isNaN checks are needed because every comparison with NaN is false,
                // so NaN would otherwise pass each range test.
                if (interval.isNaN() || interval < 1.0 || interval > 3600.0)
                    throw CommandError("Seconds must be from 1 to 3600.")
                if (volume.isNaN() || volume <= 0.0 || volume > 4.0)
                    throw CommandError("Volume must be above 0 and at most 4.")
                if (pitch.isNaN() || pitch < 0.5 || pitch > 2.0)
                    throw CommandError("Pitch must be from 0.5 to 2.")
                // A bare name gets the minecraft namespace, so "music_disc.cat" is stored as
                // "minecraft:music_disc.cat".
                val sound = SafeZones.Sound(
                    if (soundName.contains(':')) soundName else "minecraft:$soundName",
                    interval,
                    volume,
                    pitch,
                )
                Places.update(id, sound = sound) { ok ->
                    if (!ok) { ctx.reply(missing(id)); return@update }
                    ctx.reply("&a$id now plays ${SafeZones.describeSound(sound)}.")
                    ctx.reply("&7Set the seconds to the sound's length so it loops without gaps or overlap.")
                }
                return true
            }

            "remove" -> {
                if (id == null) throw CommandError("Use /place remove <id>.")
                Places.remove(id) { ok -> ctx.reply(if (ok) "&aRemoved place $id." else missing(id)) }
                return true
            }

            "list" -> {
                // Unlike the edits, listing reads Places.all directly and replies immediately.
                // When it is empty, the forEach below does nothing.
                if (Places.all.isEmpty()) ctx.reply("&7There are no places.")
                Places.all.sortedBy { it.id }.forEach { place ->
                    val sound = place.sound?.let { " &8| &7sound: ${SafeZones.describeSound(it)}" } ?: ""
                    ctx.reply(
                        "${if (place.safe) "&a" else "&e"}${place.id} &7- &f${place.title} &7(${place.kind.replace('_', ' ')}" +
                            "${if (place.safe) ", &asafe&7" else ""}) &8| &7${place.shape.describe()}$sound"
                    )
                }
                return true
            }

            "info" -> {
                val player = inGame(ctx)
                val world = Server.levelName(player.level())
                // Matches by world name and by the player's exact coordinates rather than their
                // block. Overlapping places are all reported, sorted by id.
                val here = Places.all.filter { it.world == world && it.shape.contains(player.x, player.y, player.z) }
                    .sortedBy { it.id }
                if (here.isEmpty()) tell(player, "&7You're not in a place.")
                here.forEach { place ->
                    val sound = place.sound?.let { ", sound: ${SafeZones.describeSound(it)}" } ?: ""
                    tell(player, "&eYou're in &f${place.title} &7(id ${place.id}) - ${place.describe()}$sound")
                }
                return true
            }

            else -> return false
        }
    }

    /**
     * args.size includes the word being typed, so size 1 completes the action and size 2 the id.
     * Suggestions are returned unfiltered by what was typed so far.
     */
    override fun tab(ctx: CommandCtx): List<String> {
        val args = ctx.args
        val action = args.getOrNull(0)?.lowercase() ?: ""
        return when {
            args.size == 1 -> actions
            args.size == 3 && action == "create" -> listOf("150", "300", "box", "full")
            args.size == 4 && action == "create" -> kinds
            args.size == 3 && action == "kind" -> kinds
            args.size == 3 && action == "safe" -> listOf("on", "off")
            args.size == 3 && action == "sound" -> soundExamples
            // Offers existing ids for every subcommand that edits or removes one. create is
            // excluded because it needs a new id.
            args.size == 2 && action in setOf("remove", "rename", "kind", "safe", "sound") -> Places.all.map { it.id }
            else -> emptyList()
        }
    }

    /**
     * Shared reply for any callback that reports ok as false.
     */
    private fun missing(id: String) = "&cThere's no place called $id. &7(/place list)"
}
