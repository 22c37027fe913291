/*
 * A settings screen with three tabs: Decimated option rows, cards that open Minecraft's own option
 * screens, and experimental toggles. Each frame, draw lays everything out from the current
 * Settings.values and adds a Look.Button to buttons for each clickable area. pressed then routes
 * the clicked id: "done" closes, "tab:" switches the tab, "tile:" opens a vanilla screen, and any
 * other id is matched to a row, whose change runs before Settings.save(). The open tab is kept in
 * the companion object, so it is shared by every instance and survives reopening.
 */
package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import kotlin.math.ceil
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen
import net.minecraft.client.gui.screens.options.ChatOptionsScreen
import net.minecraft.client.gui.screens.options.LanguageSelectScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen
import net.minecraft.client.gui.screens.options.SoundOptionsScreen
import net.minecraft.client.gui.screens.options.VideoSettingsScreen
import net.minecraft.client.gui.screens.options.controls.ControlsScreen

class SettingsScreen(previous: Screen?) : DecimatedScreen("settings", previous) {

    /**
     * One option line; value gives the pill text, and on, when non-null, gives an on/off state
     * that colours the pill green or dark, while null marks a cycling value drawn in white. A
     * disabled row is dimmed, gets no button, and is also ignored by pressed.
     */
    private class Row(
        val id: String,
        val label: String,
        val hint: String,
        val value: () -> String,
        val on: (() -> Boolean)?,
        val disabled: Boolean = false,
        val change: () -> Unit
    )

    /**
     * A card on the Minecraft tab; open is given this screen as the parent and returns the vanilla
     * screen to show.
     */
    private class Tile(val id: String, val label: String, val hint: String, val open: (Screen) -> Screen)

    /**
     * A getter, so every lambda below reads Settings.values at the moment it runs rather than
     * keeping one object from construction time.
     */
    private val v: Settings.Values get() = Settings.values

    /**
     * A boolean row: get also serves as the pill's on state, and a click stores the negation of
     * the current value.
     */
    private fun toggle(id: String, label: String, hint: String, get: () -> Boolean, set: (Boolean) -> Unit) =
        Row(id, label, hint, { if (get()) "ON" else "OFF" }, get, false) { set(!get()) }

    /**
     * Order here is display order, filled column by column. "Minimap rotates" is stored inverted
     * as minimapNorthUp, so ON means north is not fixed.
     */
    private val rows = listOf(
        toggle("minimap", "Minimap", "The map in the top right corner. Press M for the full map.",
            { v.minimap }, { v.minimap = it }),
        Row("minimapSize", "Minimap size", "How big the minimap is.",
            { v.minimapSize.replaceFirstChar { c -> c.uppercase() } }, null, false) {
            // Steps to the next size and wraps: with three sizes and the current one at index 2,
            // (2 + 1) % 3 picks index 0. An unknown value gives indexOf -1, so it lands on index
            // 0.
            v.minimapSize = Settings.SIZES[(Settings.SIZES.indexOf(v.minimapSize) + 1) % Settings.SIZES.size]
        },
        toggle("minimapRotates", "Minimap rotates", "On: the way you face is up. Off: north is always up.",
            { !v.minimapNorthUp }, { v.minimapNorthUp = !it }),
        Row("minimapShape", "Minimap shape", "Square, circle or hexagon.",
            { (v.minimapShape ?: "square").replaceFirstChar { c -> c.uppercase() } }, null, false) {
            val shapes = Settings.MINIMAP_SHAPES
            // A null shape counts as "square". An unknown shape is clamped to index 0 by maxOf, so
            // it moves to index 1 rather than to the first shape.
            v.minimapShape = shapes[((maxOf(shapes.indexOf(v.minimapShape ?: "square"), 0)) + 1) % shapes.size]
        },
        Row("minimapZoom", "Minimap zoom", "Blocks per pixel on the minimap. Ctrl + Plus / Minus in game too.",
            { if (v.minimapZoom < 1.0) "${(1 / v.minimapZoom).toInt()}x" else "1:${v.minimapZoom.toInt()}" },
            null, false) {
            // Zooms below 1.0 are shown as magnification and the rest as a ratio, for example 0.5
            // shows "2x" and 2.0 shows "1:2". An unknown zoom is treated as index 0 and so steps
            // to the second entry.
            v.minimapZoom = Settings.ZOOMS[(maxOf(0, Settings.ZOOMS.indexOf(v.minimapZoom)) + 1) % Settings.ZOOMS.size]
        },
        Row("proneMode", "Lie down (Ctrl)", "Toggle: press to lie down, press again to get up. Hold: down while it's held.",
            { if (v.proneMode == "hold") "Hold" else "Toggle" }, null, false) {
            // Same cycling as zoom; the label shows "Hold" only for "hold" and "Toggle" for any
            // other value.
            v.proneMode = Settings.PRONE_MODES[(maxOf(0, Settings.PRONE_MODES.indexOf(v.proneMode)) + 1) % Settings.PRONE_MODES.size]
        },
        toggle("clanMarkers", "Clan markers", "Your clan mates' names and distance along the top of the screen.",
            { v.clanMarkers }, { v.clanMarkers = it }),
        toggle("pickupFeed", "Pickup feed", "Items coming into (green) and leaving (red) your inventory, on the right.",
            { v.pickupFeed }, { v.pickupFeed = it }),
        toggle("itemTooltips", "Item tooltips", "What Decimated's items do, in their tooltips.",
            { v.itemTooltips }, { v.itemTooltips = it }),
        toggle("hordeWarning", "Horde warning", "A heartbeat and a red warning in the last minute before nightfall.",
            { v.hordeWarning }, { v.hordeWarning = it }),
        toggle("screenEffects", "Screen effects", "The screen tints when you're dehydrated, bleeding or badly infected.",
            { v.screenEffects }, { v.screenEffects = it }),
        toggle("menuMusic", "Menu music", "Decimated's theme on the main menu (the Music volume slider sets how loud).",
            { v.menuMusic }, { v.menuMusic = it })
    )

    // the Experimental tab's toggles; each one writes into Settings.
    private val experimental = listOf(
        toggle("capes", "Capes", "Players' capes, on their backs and elytras.",
            { v.experimentalCapes }, { v.experimentalCapes = it }),
        toggle("firstPersonBody", "Body in first person", "Look down and see your own legs, arms and gear.",
            { v.experimentalFirstPersonBody }, { v.experimentalFirstPersonBody = it })
    )

    // tabs: Decimated (the rows above), Minecraft (vanilla's own option screens, opened from the tiles below),
    // and Experimental, the things still being worked on.
    private val tiles = listOf(
        Tile("video", "Video", "Graphics, render distance, GUI scale") { VideoSettingsScreen(it, Client.mc, Client.mc.options) },
        Tile("sound", "Sound", "Master, music and every other volume") { SoundOptionsScreen(it, Client.mc.options) },
        Tile("controls", "Controls", "Key binds and mouse sensitivity") { ControlsScreen(it, Client.mc.options) },
        Tile("skin", "Skin", "Which parts of your skin show, main hand") { SkinCustomizationScreen(it, Client.mc.options) },
        Tile("chat", "Chat", "Chat size, opacity, colours and links") { ChatOptionsScreen(it, Client.mc.options) },
        Tile("language", "Language", "Minecraft's language") { LanguageSelectScreen(it, Client.mc.options, Client.mc.languageManager) },
        Tile("accessibility", "Accessibility", "Narrator, text backgrounds, effects") { AccessibilityOptionsScreen(it, Client.mc.options) },
        Tile("more", "More options", "FOV, difficulty, resource packs and the rest") { OptionsScreen(it, Client.mc.options) })

    /**
     * Only used outside the Minecraft tab, which draws tiles instead.
     */
    private fun shownRows(): List<Row> = if (tab == "experimental") experimental else rows

    override fun pressed(button: Look.Button) {
        val id = button.id
        // Prefixes are checked before row ids. Rows are searched in both lists whatever the tab,
        // so a row id must be unique across rows and experimental, or the first match wins.
        when {
            id == "done" -> onClose()
            id.startsWith("tab:") -> tab = id.removePrefix("tab:")
            // The new screen gets this screen as its parent.
            id.startsWith("tile:") -> tiles.find { "tile:${it.id}" == id }?.let { Client.mc.setScreen(it.open(this)) }
            else -> (rows + experimental).find { it.id == id }?.let { if (!it.disabled) { it.change(); Settings.save() } }
        }
    }

    override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
        Hud.gradient(0, 0, width, height, 0xD0070505L, 0xE80A0505L)
        Look.smear(width * 0.1, height * 0.82, width * 0.6, 8.0, -0.04, 48, 23)

        // Layout example: width 500 gives 2 columns, cellW = min(200, (500 - 40 - 12) / 2 = 224) =
        // 200, totalW = 412 and left = 250 - 206 = 44.
        val columns = if (width >= 420) 2 else 1
        val cellW = minOf(200, (width - 40 - (columns - 1) * 12) / columns)
        val totalW = cellW * columns + (columns - 1) * 12
        val left = width / 2 - totalW / 2
        val minecraft = tab == "minecraft"
        val rowH = if (minecraft) 30 else 20
        // Columns are filled top to bottom, so with the 12 Decimated rows and 2 columns perColumn
        // is ceil(12 / 2) = 6.
        val perColumn = ceil((if (minecraft) tiles.size else shownRows().size).toDouble() / columns).toInt()
        // Centres the block vertically, for example height 300 gives 150 - 6 * 24 / 2 + 6 = 84.
        // The floor of 62 keeps the title at top - 50 and the tabs at top - 26 on screen.
        val top = maxOf(62, height / 2 - perColumn * (rowH + 4) / 2 + 6)

        Look.bigText("SETTINGS", left, top - 50, 0xFFD6D3D1L, 1.5)
        tabs(left, top - 26, mouseX, mouseY)
        Hud.rect(left, top - 11, left + totalW, top - 10, 0xFF2A2626L)
        // Only rows return a hint, from the hovered row; tiles always return null.
        val hint = if (minecraft) drawTiles(left, top, cellW, rowH, perColumn, mouseX, mouseY)
                   else drawRows(left, top, cellW, rowH, perColumn, mouseX, mouseY)

        val doneW = 120
        // Placed 10 pixels under the last grid line, which is perColumn cells of height rowH plus
        // a 4-pixel gap.
        val done = Look.Button("done", "Done", width / 2 - doneW / 2, top + perColumn * (rowH + 4) + 10, doneW, 20, true)
        button(done, mouseX, mouseY)

        // Without a hovered hint, the experimental tab shows its warning and the others show the
        // way back.
        Hud.textCentered(hint ?: if (tab == "experimental")
            "§6Still being worked on: these may look wrong or clash with other mods"
        else "Esc or Done to go back", width / 2, done.y + 30, 0xFF8F8A86L, false)
    }

    /** The tab row: the open tab is underlined, the others are buttons. */
    private fun tabs(x: Int, y: Int, mouseX: Int, mouseY: Int) {
        var tx = x
        for ((id, label) in listOf("decimated" to "DECIMATED", "minecraft" to "MINECRAFT", "experimental" to "EXPERIMENTAL")) {
            val w = Hud.textWidth(label) + 2
            val open = tab == id
            // The hover box is 2 pixels wider on each side and 3 above, the same area as the tab's
            // button.
            val hover = !open && mouseX in (tx - 2) until (tx + w + 2) && mouseY in (y - 3) until (y + 14)
            Look.bigText(label, tx, y, if (open) 0xFFFFFFFFL else if (hover) 0xFFD6D3D1L else 0xFF8F8A86L, 1)
            // The open tab is only underlined and gets no button, so clicking it does nothing.
            if (open) Hud.rect(tx, y + 11, tx + w, y + 13, 0xFFE5484DL)
            else buttons.add(Look.Button("tab:$id", label, tx - 2, y - 3, w + 4, 17))
            // Moves the next label past this one with a 16-pixel gap.
            tx += w + 16
        }
    }

    private fun drawRows(left: Int, top: Int, cellW: Int, rowH: Int, perColumn: Int, mouseX: Int, mouseY: Int): String? {
        var hovered: Row? = null
        for ((i, row) in shownRows().withIndex()) {
            // Column-major placement: with perColumn 6, i = 7 goes to column 1, row 1, so x = left
            // + 212 and y = top + 24.
            val x = left + (i / perColumn) * (cellW + 12)
            val y = top + (i % perColumn) * (rowH + 4)
            val hover = mouseX in x until (x + cellW) && mouseY in y until (y + rowH)
            // Cells do not overlap, so at most one row is recorded as hovered.
            if (hover) hovered = row
            // Disabled rows never highlight, even under the cursor.
            val canClick = hover && !row.disabled
            Hud.rect(x, y, x + cellW, y + rowH, if (canClick) 0xE01A0B0CL else 0xC0080606L)
            if (canClick) Hud.rect(x, y, x + 2, y + rowH, 0xFFE5484DL) // accent left edge on the hovered row

            Hud.text(row.label, x + 8, y + 6, if (row.disabled) 0xFF8F8A86L else if (canClick) 0xFFFFFFFFL else 0xFFD6D3D1L, false)
            val value = row.value()
            val pillW = Hud.textWidth(value) + 10
            val px = x + cellW - pillW - 4
            // Null for cycling rows, which picks the neutral pill colours below.
            val state = row.on?.invoke()
            Hud.rect(px, y + 4, px + pillW, y + rowH - 4, when (state) {
                true -> 0xFF14532DL; false -> 0xFF1C1917L; null -> 0xFF292524L
            })
            Hud.text(value, px + 5, y + 6, when (state) {
                true -> 0xFF4ADE80L; false -> 0xFF8F8A86L; null -> 0xFFFFFFFFL
            }, false)

            // The dimming layer is drawn last so it covers the label and pill. A disabled row gets
            // no button, so it cannot be clicked.
            if (row.disabled) Hud.rect(x, y, x + cellW, y + rowH, 0x90070505L)
            else buttons.add(Look.Button(row.id, row.label, x, y, cellW, rowH))
        }
        return hovered?.hint
    }

    /** The Minecraft tab: a card per vanilla page. */
    private fun drawTiles(left: Int, top: Int, cellW: Int, rowH: Int, perColumn: Int, mouseX: Int, mouseY: Int): String? {
        for ((i, tile) in tiles.withIndex()) {
            val x = left + (i / perColumn) * (cellW + 12)
            val y = top + (i % perColumn) * (rowH + 4)
            val hover = mouseX in x until (x + cellW) && mouseY in y until (y + rowH)
            Hud.rect(x, y, x + cellW, y + rowH, if (hover) 0xE01A0B0CL else 0xC0080606L)
            Hud.rect(x, y, x + 2, y + rowH, if (hover) 0xFFE5484DL else 0xFF5C0B0EL)
            Hud.text(tile.label, x + 9, y + 6, if (hover) 0xFFFFFFFFL else 0xFFD6D3D1L, false)
            Hud.textRight("»", x + cellW - 7, y + 6, if (hover) 0xFFE5484DL else 0xFF57534EL, false)
            // When Game.inGame() is false, the "More options" card shows a different hint instead
            // of its own.
            val hint = if (tile.id == "more" && !Game.inGame()) "Singleplayer, Multiplayer, FOV, packs" else tile.hint
            // Clips the hint to the card so a long hint does not run into the next column.
            Hud.clip(x + 9, y, x + cellW - 4, y + rowH)
            Hud.text(hint, x + 9, y + 17, 0xFF8F8A86L, false)
            Hud.endClip()
            buttons.add(Look.Button("tile:" + tile.id, tile.label, x, y, cellW, rowH))
        }
        return null
    }

    /**
     * tab lives here rather than on the instance, so a new SettingsScreen opens on the tab last
     * shown.
     */
    companion object {
        // which tab the screen opens on. Remembered while the game runs
        private var tab = "decimated"

        /** Opens the screen on the game thread. */
        fun open() {
            // The screen showing when the task runs becomes previous.
            Client.onGameThread { Client.mc.setScreen(SettingsScreen(Client.mc.screen)) }
        }
    }
}
