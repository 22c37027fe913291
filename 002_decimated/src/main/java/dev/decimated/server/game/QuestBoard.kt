/*
 * Builds the Quest Giver menu from Quests data: active quests with progress bars in slots 0–17, up
 * to 18 jobs from the player's board in 18–35, and the last 18 completed quests from slot 36.
 * start() registers the NPC kind, and its interaction calls open. If the board is not ready yet,
 * the player gets a chat message and no menu opens. Clicking a job slot asks Quests.start to take
 * that job. On success the click is logged and the menu is rebuilt.
 */
package dev.decimated.server.game

import dev.decimated.server.core.ButtonMenu
import dev.decimated.server.core.Log
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.icon
import dev.decimated.server.core.tell
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** Quest Giver NPC: lists active, available and completed quests. */
object QuestBoard {
    private val log = Log("QuestBoard")

    /**
     * Greedy wrap: words are joined with spaces until the next one would pass width, then the line
     * is flushed with the &7 prefix. A word longer than width stays whole on its own line. Example
     * with width 10 and "aaa bbbb cccc": "aaa bbbb" is 8 characters, and adding "cccc" would make
     * 13, so "cccc" starts a new line.
     */
    private fun wrap(text: String, width: Int = 36): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(" ")) {
            if (line.isEmpty()) line = word
            else if (line.length + word.length + 1 > width) {
                out += "&7$line"
                line = word
            } else line += " $word"
        }
        if (line.isNotEmpty()) out += "&7$line"
        return out
    }

    private fun rewards(quest: Quests.Quest): List<String> {
        val r = quest.rewards ?: return emptyList()
        val lines = mutableListOf<String>()
        r.coins?.takeIf { it > 0 }?.let { lines += "&a$it coins" }
        r.xp?.takeIf { it > 0 }?.let { lines += "&b$it XP" }
        for (ri in r.items.orEmpty()) lines += "&f${ri.amount ?: 1}x ${Economy.label(ri.item)}"
        // The blank spacer and header are added only when at least one reward line exists, so a
        // quest without rewards adds nothing to the lore.
        return if (lines.isEmpty()) emptyList() else listOf("", "&6Rewards:") + lines.map { "&8- $it" }
    }

    private fun progress(current: Int, amount: Int): String {
        // Progress is clamped to amount, so the bar never has more than 20 segments. Example: 3 of
        // 8 gives 3/8*20 = 7.5, which truncates to 7 green and 13 grey.
        val filled = (current.coerceAtMost(amount).toDouble() / amount * 20).toInt()
        return "&a" + "|".repeat(filled) + "&8" + "|".repeat(20 - filled) +
                " &f${current.coerceAtMost(amount)}/$amount"
    }

    fun open(player: ServerPlayer) {
        val uuid = player.uuidString
        val active = Quests.active(uuid).take(18)
        val board = Quests.board(uuid)
        if (board == null) {
            player.tell("&7The Quest Giver is still sorting through the notes. Try again in a moment.")
            return
        }
        // Each job is paired with its slot so the click handler can map a clicked slot back to a
        // quest.
        val available = board.take(18).mapIndexed { i, q -> 18 + i to q }
        val done = Quests.completed(uuid).takeLast(18)

        // Slot map: top rows = progress of active quests, middle = available jobs, bottom = history.
        val menu = ButtonMenu(6, "&8Quest Giver") { p, slot, _, _ ->
            val q = available.firstOrNull { it.first == slot }?.second
            // Clicks on active, completed or empty slots match no pair and do nothing. The menu
            // reopens only if Quests.start returns true.
            if (q != null && Quests.start(p, q.id)) {
                log.info("${p.playerName} took the job \"${q.id}\" from the Quest Giver")
                // Reopening one tick later via Tasks.later rebuilds every section from fresh
                // Quests data.
                Tasks.later(1) { open(p) }
            }
        }
        active.forEachIndexed { i, (q, progress) ->
            menu.set(i, ItemStack(Items.WRITABLE_BOOK).icon(
                "&e${q.name}",
                *(wrap(q.description) + listOf("", progress(progress, q.objective.amount)) + rewards(q)).toTypedArray()
            ))
        }
        available.forEach { (slot, q) ->
            menu.set(slot, ItemStack(Items.PAPER).icon(
                "&f${q.name} &8(job)",
                *(wrap(q.description) + rewards(q) + listOf("", "&aClick to take this job")).toTypedArray()
            ))
        }
        done.forEachIndexed { i, q ->
            menu.set(36 + i, ItemStack(Items.ENCHANTED_BOOK).icon(
                "&a✔ ${q.name}", *(wrap(q.description)).toTypedArray()
            ))
        }
        // Slot 22 sits in the job band and is used only when there are no active quests and no
        // jobs, so it cannot overwrite a job.
        if (active.isEmpty() && available.isEmpty()) {
            menu.set(22, ItemStack(Items.BARRIER).icon(
                "&7Nothing for you right now", "&7Come back later."
            ))
        }
        menu.open(player)
    }

    fun start() {
        Npcs.register(
            Npcs.Kind("quests", "Quest Giver", "&e", "CARTOGRAPHER") { open(it) }
        )
    }
}
