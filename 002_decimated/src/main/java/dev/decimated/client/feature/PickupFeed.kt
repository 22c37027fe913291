/*
 * Tracks how many of each item the player holds and shows recent gains and losses as fading rows
 * on the HUD. Every fifth tick, tick reads 41 slots into per-key totals and compares them with the
 * totals kept in baseline. Each nonzero difference is folded into a recent entry for that key, or
 * starts a new entry at the front of entries. render drops expired entries and draws the rest
 * upward from 62% of the screen height, newest lowest. reset clears baseline and entries, so the
 * next read only records totals.
 */
package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import net.minecraft.core.registries.BuiltInRegistries
import kotlin.math.roundToInt

// Short feed of inventory count changes, drawn along the right edge of the HUD.
object PickupFeed : Feature() {
    private const val SLOTS = 41 // 36 main + 4 armor + offhand
    private const val SHOW_MS = 3500L
    private const val FADE_MS = 600L
    private const val SLIDE_MS = 180L
    private const val POP_MS = 300L
    private const val MAX_LINES = 6

    private class Entry(
        val key: String,
        val id: String,
        val name: String,
        var count: Int,
        var slot: Int,
        val shownAt: Long,
        var bumpedAt: Long,
    )

    /**
     * Totals from the last read; null means the next read only records totals and reports no
     * changes.
     */
    private var baseline: Map<String, Int>? = null
    private var entries = ArrayList<Entry>()
    private var ticks = 0
    private val lastNames = HashMap<String, Pair<String, String>>()

    private class Inventory(
        val counts: Map<String, Int>,
        val slots: Map<String, Int>,
        val names: Map<String, Pair<String, String>>,
    )

    private fun read(): Inventory {
        val counts = HashMap<String, Int>()
        val slots = HashMap<String, Int>()
        val names = HashMap<String, Pair<String, String>>()
        for (i in 0 until SLOTS) {
            val stack = Game.slot(i)
            if (stack.isEmpty) continue
            val id = BuiltInRegistries.ITEM.getKey(stack.item).toString()
            val name = stack.hoverName.string
            // id and display name together, so renamed stacks are tracked separately
            val key = "$id|$name"
            counts[key] = (counts[key] ?: 0) + stack.count
            slots.putIfAbsent(key, i)
            names[key] = id to name
        }
        return Inventory(counts, slots, names)
    }

    private fun reset() {
        baseline = null
        entries.clear()
    }

    override fun join() = reset()
    override fun respawn() = reset()
    override fun leave() = reset()

    override fun tick() {
        if (++ticks % 5 != 0 || !Game.inGame()) return
        // no tracking in creative, in spectator or while dead
        if (Game.gameMode() == "creative" || Game.gameMode() == "spectator" || Game.dead()) { baseline = null; return }
        // skip while a screen is open; the baseline is kept
        if (Game.screenOpen()) return
        val now = read()
        val before = baseline
        if (before != null && Settings.values.pickupFeed) {
            val t = System.currentTimeMillis()
            for (key in before.keys + now.counts.keys) {
                // Keys from both maps are visited, so items that ran out count as losses: 10 stone
                // before and none now gives -10.
                val delta = (now.counts[key] ?: 0) - (before[key] ?: 0)
                if (delta == 0) continue
                val (id, name) = now.names[key]
                    ?: lastNames[key]
                    ?: (key.substringBefore('|') to key.substringAfter('|'))
                // An entry still visible, bumped within the last 4100 ms, absorbs the change, so
                // +3 then +2 shows as one +5 row.
                val live = entries.firstOrNull { it.key == key && t - it.bumpedAt < SHOW_MS + FADE_MS }
                if (live != null) {
                    live.count += delta
                    live.bumpedAt = t
                } else {
                    entries.add(0, Entry(key, id, name, delta, now.slots[key] ?: -1, t, t))
                }
            }
            // drop entries whose changes cancelled out
            entries.removeAll { it.count == 0 }
            while (entries.size > MAX_LINES) entries.removeAt(entries.size - 1)
        }
        baseline = now.counts
        lastNames.putAll(now.names)
        // A key no longer held gets -1, which makes render draw its icon by id instead of from a
        // slot.
        for (e in entries) e.slot = now.slots[e.key] ?: -1
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Settings.values.pickupFeed || entries.isEmpty()) return
        if (!Game.inGame() || Game.hudHidden()) return
        val now = System.currentTimeMillis()
        entries.removeAll { now - it.bumpedAt >= SHOW_MS + FADE_MS }

        val rowH = 18
        var y = (height * 0.62).toInt()
        for (e in entries) {
            val age = now - e.bumpedAt
            // After SHOW_MS the row fades linearly over FADE_MS; at age 3800 ms fade is 1 -
            // 300/600 = 0.5, giving alpha 128.
            val fade = if (age > SHOW_MS) 1.0 - (age - SHOW_MS).toDouble() / FADE_MS else 1.0
            val slide = minOf(1.0, (now - e.shownAt).toDouble() / SLIDE_MS)
            val alpha = (fade * 255).roundToInt().coerceAtLeast(0)
            // Nearly invisible rows are skipped without moving y, so the rows above close the gap.
            if (alpha < 8) continue

            val gain = e.count > 0
            val label = if (gain) "+${e.count}" else "-${-e.count}"
            val w = 20 + Hud.textWidth("$label ${e.name}") + 6
            // slides in from past the right edge
            val x = (width - 6 - w + (1 - slide) * (w + 10)).roundToInt()
            val accent = if (gain) 0x4ADE80 else 0xF87171
            // brief flash after an existing entry is bumped
            val bump = age.takeIf { e.bumpedAt > e.shownAt + 50 && it < POP_MS }
                ?.let { 1.0 - it.toDouble() / POP_MS } ?: 0.0

            Hud.rect(x, y, x + w, y + rowH, (alpha * 0.6).roundToInt() shl 24 or 0x100C0C)
            // accent-tinted overlay while bumped
            if (bump > 0) Hud.rect(x, y, x + w, y + rowH, ((bump * 70).roundToInt() shl 24) or accent)
            Hud.rect(x, y, x + 2, y + rowH, alpha shl 24 or accent)
            if (fade > 0.5) {
                if (e.slot >= 0) Hud.slot(e.slot, x + 3, y + 1) else Hud.item(e.id, x + 3, y + 1)
            }
            val pop = 1.0 + bump * 0.25
            val labelW = Hud.textWidth(label)
            // pop grows the label by up to 25%; shifting by half the extra width and height keeps
            // it centred on its normal spot.
            Hud.textScaled(label, x + 21 - labelW * (pop - 1) / 2, y + 5 - 8 * (pop - 1) / 2, alpha shl 24 or accent, pop)
            Hud.text(e.name, x + 21 + labelW + 4, y + 5, alpha shl 24 or 0xFFFFFF, false)
            y -= rowH + 2
        }
    }
}
