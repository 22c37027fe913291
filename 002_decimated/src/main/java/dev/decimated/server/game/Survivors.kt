package dev.decimated.server.game

import dev.decimated.server.core.tell

import net.minecraft.server.level.ServerPlayer

/**
 * The friendly NPCs: mostly flavour, with a little actual help.
 *
 * Each survivor shares a line of advice or a rumour about a known area, and
 * once a day hands the player some free supplies.
 */
object Survivors {

    /** How often survivors are willing to press something on you. */
    private const val GIFT_EVERY_MS = 24 * 60 * 60 * 1000L

    /** One of these goes by each time you speak to a survivor. */
    private val TALK = listOf(
        "Don't sprint if you don't have to. They hear it from a block away. Well, sixteen.",
        "Night's the worst of it. Be behind walls before the sun goes, or keep moving.",
        "Bandage the bleeding first, then worry about the rest.",
        "I traded my last good boots for a can of peaches. Worth it.",
        "If you get bitten, find antibiotics. Don't wait for the fever.",
        "Cars on the road still have stuff in them. Check the ambulances twice.",
        "Saw a horde go past this morning. Hundreds. Didn't breathe for a minute.",
        "Water first. Food second. Everything else after.",
        "A flare'll pull them off you for half a minute. Long enough.",
        "Some nights I hear the radio crackle. Someone's still out there.",
        "The big ones in riot gear: don't fight those up close.",
        "Keep a stash somewhere safe. The Loot Protector takes good care of it.",
        "Landmines don't care whose side you're on. Mind where you put them.",
        "I used to complain about Mondays."
    )

    /** Filled with the title of a known area. */
    private val RUMOURS = listOf(
        "Heard there's still food in %s. Nobody's come back to confirm.",
        "Somebody said %s got overrun last week. Might be clear again by now.",
        "There's a crashed truck near %s, they say. Military markings.",
        "Stay away from %s after dark. Trust me.",
        "Folks from %s came through here. Looked well fed. Suspicious."
    )

    /** Free supplies a survivor can press on you, once a day. */
    private val GIFTS = listOf("bandage", "water", "canned_beans", "canned_peaches", "painkillers", "energy_bar")

    /** Last time each player was gifted to, in epoch millis. */
    private val lastGift = HashMap<String, Long>()

    /** One line of small talk: occasionally a rumour about somewhere real. */
    private fun line(): String {
        val places = Areas.areas
        // Rumours need at least one known area; otherwise there is a 35% chance of one per line.
        if (places.isNotEmpty() && Math.random() < 0.35) {
            val name = places.random().title
            // The area title fills the template's single %s.
            return RUMOURS.random().format(name)
        }
        return TALK.random()
    }

    private fun talk(player: ServerPlayer) {
        player.tell("&7Survivor: &f\"${line()}\"")

        val now = System.currentTimeMillis()
        val uuid = player.uuidString
        // A missing entry counts as 0, so the first talk always gives a gift. After that the gap
        // must reach 86,400,000 ms (24 hours). The talk line is shown either way.
        if ((now - (lastGift[uuid] ?: 0L)) < GIFT_EVERY_MS) return
        // This map is held only in memory, so gift timing starts over whenever the server
        // restarts.
        lastGift[uuid] = now

        val kind = GIFTS.random()
        val stack = GameItems.create(kind)
        // With a full inventory, the gift is dropped instead of lost.
        if (!player.inventory.add(stack)) player.drop(stack, false)
        player.tell("&7Survivor: &f\"Here, take this. I've got more than I need.\" &8(+1 ${GameItems.displayName(kind)}&8)")
    }

    fun start() {
        Npcs.register(Npcs.Kind("survivor", "Survivor", "&7") { talk(it) })
    }
}
