package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import kotlin.math.roundToInt

/**
 * Survival vitals beside the hotbar: health and hunger on the left, thirst and
 * infection on the right, each drawn as icon, bar and label. Active warnings
 * show as one line above the right column. If there is not enough room beside
 * the hotbar, nothing is drawn.
 */
object SurvivalHud : Feature() {
    /** Horizontal spacing and row height in GUI pixels. */
    private const val GAP = 4
    private const val ROW = 11

    private const val BAR_BACK = 0x90000000
    private const val TEXT = 0xFFE7E5E4
    private const val MUTED = 0xFF8F8A86
    private const val WARN = 0xFFF05252
    private const val HEALTH = 0xFFE5484D
    private const val HUNGER = 0xFFE8893A
    private const val THIRST = 0xFF4AA3DF
    private const val INFECTION = 0xFF5BBF4A
    private const val CLEAN = 0xFF5F6F5C

    init {
        // Vanilla health, food and experience are replaced by this HUD.
        Hud.hideVanilla("player_health")
        Hud.hideVanilla("food_level")
        Hud.hideVanilla("experience_bar")
        Hud.hideVanilla("experience_level")
    }

    /** True during the first half of each second while the fraction is at or below a quarter. */
    private fun blinking(fraction: Double): Boolean =
        fraction <= 0.25 && System.currentTimeMillis() % 1000 < 500L

    /** Whole-number percentage, clamped to 0–100. */
    private fun percent(fraction: Double): String =
        "${(fraction.coerceIn(0.0, 1.0) * 100).roundToInt()}%"

    /** One compact instrument: icon, horizontal bar, label. */
    private fun row(
        iconText: String?,
        iconColor: Number,
        iconItem: String?,
        fraction: Double?,
        color: Number,
        label: String,
        x: Int,
        y: Int,
        width: Int,
    ) {
        val iconWidth = 10
        // Room for "100%" is always reserved so the bar length does not shift as the percentage
        // changes.
        val labelWidth = maxOf(Hud.textWidth("100%"), Hud.textWidth(label))
        // The bar takes what is left after icon, label and padding, but never less than 16 px. For
        // example, side 96 with a 20 px label gives 96 - 10 - 20 - 6 = 60.
        val barWidth = maxOf(16, width - iconWidth - labelWidth - 6)

        if (iconText != null) {
            Hud.text(iconText, x, y + 1, iconColor)
        } else if (iconItem != null) {
            // Item icons are drawn at half size.
            Hud.push()
            // The pop in finally keeps the push balanced even if item drawing throws, so later
            // draws are not left scaled.
            try {
                Hud.translate(x - 1, y)
                Hud.scale(0.5)
                Hud.item(iconItem, 0, 0)
            } finally {
                Hud.pop()
            }
        }
        val barX = x + iconWidth
        // Unknown values draw an empty bar that never flashes, with a muted label.
        val f = fraction ?: 0.0
        // Infection rises toward danger, so only the other bars flash when low.
        val lowIsDanger = iconItem != "minecraft:rotten_flesh"
        Hud.bar(barX, y + 2, barWidth, 5, f, if (fraction != null && lowIsDanger && blinking(f)) WARN else color, BAR_BACK)
        Hud.text(label, barX + barWidth + GAP, y, if (fraction == null) MUTED else TEXT)
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden()) return

        val hotbarLeft = width / 2 - 91
        val top = height - HOTBAR_HEIGHT
        // Column width, limited by the room left beside the hotbar and offhand slot.
        val side = minOf(96, (width - HOTBAR_WIDTH) / 2 - 8 - Hotbar.offhandWidth())
        if (side < 50) return

        // A max health of zero yields 0.0 instead of dividing by zero.
        val health = if (Game.maxHealth() > 0) Game.health() / Game.maxHealth() else 0.0
        // Food runs 0–20, so 14 becomes 0.7 and shows "70%"; percent clamps anything outside that
        // range.
        val hunger = Game.food() / 20.0
        val leftX = hotbarLeft - GAP - side - Hotbar.offhandWidth()
        // Left column: health and hunger.
        row("❤", HEALTH, null, health, HEALTH, percent(health), leftX, top + 1, side)
        row(null, 0, "minecraft:cooked_beef", hunger, HUNGER, percent(hunger), leftX, top + 1 + ROW, side)

        val player = Link.player
        val rightX = hotbarLeft + HOTBAR_WIDTH + GAP
        // Thirst runs 0–100, so 45 becomes 0.45; it stays null without player data and then shows
        // "--".
        val thirst = player?.let { it.thirst / 100.0 }
        row(
            null, 0, "minecraft:water_bucket", thirst,
            THIRST, thirst?.let(::percent) ?: "--", rightX, top + 1, side,
        )
        if (player == null) {
            row(null, 0, "minecraft:rotten_flesh", null, CLEAN, "--", rightX, top + 1 + ROW, side)
        } else if (!player.infected) {
            row(null, 0, "minecraft:rotten_flesh", 0.0, CLEAN, "Clean", rightX, top + 1 + ROW, side)
        } else {
            // Stage 3 and above turns the bar warning red.
            val stageColor = if (player.infectionStage >= 3) WARN else INFECTION
            row(
                null, 0, "minecraft:rotten_flesh",
                player.infectionProgress, stageColor, "S${player.infectionStage} ${percent(player.infectionProgress)}",
                rightX, top + 1 + ROW, side,
            )
        }

        val warnings = listOfNotNull(
            "Bleeding".takeIf { player?.bleeding == true },
            "Broken leg".takeIf { player?.brokenLeg == true },
        )
        if (warnings.isNotEmpty()) {
            // Warnings flash between warning red and normal text.
            Hud.text(
                warnings.joinToString(" · "),
                rightX,
                top - 10,
                if (System.currentTimeMillis() % 1000 < 700L) WARN else TEXT,
            )
        }
        // Without player data, show the link state instead.
        if (Link.state != Link.State.ONLINE && player == null) {
            val linking = if (Link.state == Link.State.OFFLINE) "offline" else "linking..."
            // The start position comes from the width of "linking...", so both states start at the
            // same x.
            Hud.text(linking, rightX + side - Hud.textWidth("linking..."), top - 10, MUTED)
        }
    }
}
