package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.Region
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import net.minecraft.client.gui.screens.Screen

/**
 * Every loading phase becomes a branded screen: joining a server, scouting,
 * and the level build. Pure cosmetics - the vanilla screen underneath does the
 * real work - drawn over it are the wordmark, a sliding progress bar and a
 * rotating survival tip.
 */
object LoadingScreen : Feature() {

    /** Screen class name -> the phase line shown while it is open. */
    private val STAGES = mapOf(
        "ConnectScreen" to "Connecting to the outbreak",
        "ReceivingLevelScreen" to "Scouting the area",
        "LevelLoadingScreen" to "Building the world",
        "GenericMessageScreen" to "Hold tight",
        "ProgressScreen" to "Hold tight",
    )

    private val TIPS = listOf(
        "Drink before you're thirsty: thirst drains faster when you sprint.",
        "Sprinting is loud. The dead hear it.",
        "Bandages stop bleeding. A splint sets a broken leg.",
        "Infected? Antibiotics early beat regret later.",
        "Every night they come faster. Be behind walls by dusk.",
        "Loot crates restock over time. Remember where they are.",
        "The Loot Protector keeps your stash safe, and it grows as you level.",
        "Safe zones keep zombies out and stop players fighting.",
        "Quests pay. Check the Quest Giver.",
        "Your clan tag shows in the tab list. Choose friends wisely.",
    )

    private var openedAt = 0L
    /**
     * Random start, so the first tip shown differs between launches.
     */
    private var tip = (Math.random() * TIPS.size).toInt()

    override fun screenOpen(name: String, screen: Screen) {
        // The clock and tip change only when the first stage screen opens. Back-to-back stage
        // screens keep the same timer and tip, so they read as one load.
        if (name in STAGES && openedAt == 0L) {
            openedAt = System.currentTimeMillis()
            tip = (tip + 1) % TIPS.size
        }
        // Any non-stage screen ends the load, so the next stage screen picks a new tip.
        if (name !in STAGES) openedAt = 0L
    }

    override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {
        val name = screen.javaClass.simpleName
        val stage = STAGES[name] ?: return
        // Starts the clock if a stage screen draws before its open event was seen.
        if (openedAt == 0L) openedAt = System.currentTimeMillis()
        val w = screen.width
        val h = screen.height
        Hud.push()
        try {
            Hud.translate(0, 0, 500) // draw above the vanilla screen
            Look.backdrop(w, h, opaque = true)

            // Torn seams up top, chipped bar at the bottom.
            Hud.rect(0, 0, w, 24, 0xF0050404L)
            Look.tornEdge(w, 24, 6, down = true, 0xF0050404L, seed = 4)
            val bottom = h - 28
            Look.tornEdge(w, bottom, 6, down = false, 0xF0050404L, seed = 40)
            Hud.rect(0, bottom, w, h, 0xF0050404L)

            // Wordmark above a pulsing phase line over a sliding bar.
            val scale = if (w < 420) 3 else 4
            val cy = (h * 0.36).toInt()
            Look.logo(w / 2 - Hud.textWidth("DECIMATED") * scale / 2, cy - 8 * scale, scale.toDouble())

            // Shows one to three dots, each held for 450 ms.
            val dots = ".".repeat(1 + (System.currentTimeMillis() / 450 % 3).toInt())
            // Width is measured with the full three dots, so the text start stays fixed while the
            // dots animate.
            val line = "$stage..."
            val lw = Hud.textWidth(line)
            val lx = w / 2 - lw / 2
            // Two short rules flank the phase text so it reads as a headline.
            Hud.rect(lx - 30, cy + 14, lx - 6, cy + 15, 0xFF57534EL)
            Hud.rect(lx + lw + 6, cy + 14, lx + lw + 30, cy + 15, 0xFF57534EL)
            Hud.text(stage + dots, lx, cy + 10, 0xFFD6D3D1L)

            val barW = minOf(220, w - 60)
            slidingBar(w / 2 - barW / 2, cy + 26, barW)

            // Where you are, then the tip.
            val addr = Game.serverAddress().ifEmpty { Region.address }
            Hud.textCentered(addr, w / 2, cy + 36, 0xFF8F8A86L, false)
            val tw = minOf(w - 40, 320)
            Hud.text("TIP", w / 2 - tw / 2, cy + 54, 0xFFE5484DL)
            Hud.wrappedText(TIPS[tip], w / 2 - tw / 2 + 22, cy + 54, tw - 22, 0xFFD6D3D1L)

            // The Cancel button is redrawn on the connect screen.
            if (name == "ConnectScreen") {
                val bx = w / 2 - 100
                val by = h / 4 + 132
                // Uses until so the hit box matches the 200x20 rect drawn below, excluding its
                // right and bottom edges.
                val hov = mouseX in bx until bx + 200 && mouseY in by until by + 20
                Hud.rect(bx, by, bx + 200, by + 20, if (hov) 0xE01A0B0CL else 0xC0080606L)
                if (hov) Hud.rect(bx, by, bx + 2, by + 20, 0xFFE5484DL)
                Hud.outline(bx, by, 200, 20, 0x40FFFFFF)
                Hud.textCentered("Cancel", bx + 100, by + 6, if (hov) 0xFFFFFFFFL else 0xFFD6D3D1L)
            }
            // Footer: tagline on the left, version on the right.
            Hud.text("☣ Zombie Apocalypse", 6, h - 16, 0xFFE5484DL, false)
            Hud.textRight("Decimated ${Client.modVersion}", w - 6, h - 16, 0xFF57534EL, false)
        } finally {
            // Pops in finally so the push stays balanced even if drawing throws.
            Hud.pop()
        }
    }

    /** A short segment gliding back and forth — progress we can't measure. */
    private fun slidingBar(x: Int, y: Int, width: Int) {
        Hud.rect(x, y, x + width, y + 3, 0xFF1A1414L)
        val period = 1400.0
        // Phase runs 0 to 2 over 2800 ms and t folds it into a 0-1-0 triangle. At 2100 ms elapsed
        // p is 1.5 and t is 0.5, so a 220-wide bar puts its 61-wide segment 79 px in.
        val p = (System.currentTimeMillis() - openedAt) / period % 2
        val t = if (p < 1) p else 2 - p
        val seg = (width * 0.28).toInt()
        val sx = (x + t * (width - seg)).toInt()
        Hud.rect(sx, y, sx + seg, y + 3, 0xFFE5484DL)
        Hud.rect(sx - 6, y, sx, y + 3, 0x80E5484DL)
        Hud.rect(sx + seg, y, sx + seg + 6, y + 3, 0x80E5484DL)
    }
}
