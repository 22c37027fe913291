/*
 * Turns player state polled in tick into three HUD overlays, and render draws only one of them per
 * frame: a zone-entry card, a protection countdown chip and a fading notice when protection runs
 * out. tick compares each poll with the previous one kept in fields to detect changes, and it
 * records timestamps. render only reads those fields against the current clock. leave clears the
 * state so the next tick becomes a fresh baseline, and respawn stops any running countdown.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.net.Link
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Safe-zone feedback: an animated card on entering a zone, the protection
 * countdown chip, and a notice when protection ends.
 */
object SafeZoneNotice : Feature() {
    private const val GREEN = 0xFF4ADE80L
    private const val YELLOW = 0xFFFCD34DL
    private const val RED = 0xFFF87171L
    private const val ENTER_MS = 4000L
    private const val NOTICE_MS = 3000L
    private const val SLIDE_MS = 250.0
    private const val PROTECTION_MS = 10_000.0

    /**
     * Last safe-zone name seen by tick; null while outside any zone.
     */
    private var zone: String? = null
    /**
     * Start time of the entry card; 0 means no card, which is what the baseline zone gets so
     * joining inside a zone shows nothing.
     */
    private var enteredAt = 0L

    /**
     * Wall-clock end of the countdown chip, derived from the remaining milliseconds the player
     * reports.
     */
    private var protectedUntil = 0L
    /**
     * The previous poll's protectionMs, used to spot changed values and the drop to zero.
     */
    private var lastProtection = 0L

    private var noticeText: String? = null
    private var noticeAt = 0L
    /**
     * Last protectionEnded text already announced, so the same reason is not repeated; cleared
     * once the player no longer reports one.
     */
    private var seenEnded: String? = null

    private var linked = false

    override fun leave() {
        zone = null
        protectedUntil = 0
        lastProtection = 0
        noticeText = null
        linked = false
    }

    override fun respawn() {
        protectedUntil = 0
    }

    override fun tick() {
        val p = Link.player ?: return
        if (!Game.inGame()) return
        val now = System.currentTimeMillis()

        // Zone transitions — the first value seen is a baseline, no card.
        val current = p.safeZone
        // first is true only on the first tick after leave, so the zone present then is taken as a
        // baseline without a card or sound.
        val first = !linked
        linked = true
        if (current != null && current != zone) {
            enteredAt = if (first) 0 else now
            // Entering a zone cancels the countdown and any pending notice.
            protectedUntil = 0
            noticeText = null
            if (!first) Client.sound("minecraft:block.amethyst_block.chime", 0.8f, 1.2f)
        }
        zone = current

        // Protection countdown.
        val left = p.protectionMs
        // The deadline is resynced only when the reported value changes, so a steady value does
        // not keep pushing it out; 7000 ms reported at now=1000 gives protectedUntil 8000.
        if (left > 0 && left != lastProtection && current == null) protectedUntil = now + left
        if (left == 0L && protectedUntil > now) protectedUntil = 0
        // Expiry is the step from a positive value to 0 while outside a zone; reaching 0 inside a
        // zone gives no notice.
        val expired = lastProtection > 0 && left == 0L && current == null
        lastProtection = left
        if (expired) {
            val ended = p.protectionEnded
            noticeText = if (ended != null && ended != seenEnded) {
                seenEnded = ended
                "⚠ Protection ended: $ended"
            } else "⚠ Protection wore off · Watch your back"
            noticeAt = now
        }
        if (p.protectionEnded == null) seenEnded = null
    }

    /** The glass card drawn on entering a zone. */
    private fun card(width: Int, y: Int, alpha: Double, slide: Double) {
        val name = zone ?: ""
        // Width fits the wider of the 1.25-scaled name and the subtitle plus 46 px of padding, and
        // is at least 150.
        val w = maxOf(150.0, Hud.textWidth(name) * 1.25 + 46, Hud.textWidth("Nothing can hurt you here") + 46.0).toInt()
        val x = width / 2 - w / 2
        val h = 44
        // The card starts 12 px above y and reaches y as slide goes from 0 to 1.
        val top = (y - (1 - slide) * 12).roundToInt()
        Hud.gradient(x, top, x + w, top + h, faded(0xE8142018L, alpha), faded(0xE80C120EL, alpha))
        // Left accent + corner brands.
        Hud.rect(x, top, x + 2, top + h, faded(GREEN, alpha))
        Hud.rect(x + w - 8, top + 3, x + w - 3, top + 4, faded(GREEN, alpha))
        Hud.rect(x + w - 4, top + 3, x + w - 3, top + 8, faded(GREEN, alpha))

        Look.bigText("⛨", x + 9, top + 12, faded(GREEN, alpha), 2)
        Hud.textScaled("SAFE ZONE", x + 34, top + 6, faded(GREEN, alpha), 0.75)
        Look.bigText(name, x + 34, top + 15, faded(0xFFFFFFFFL, alpha), 1.25)
        Hud.text("Nothing can hurt you here", x + 34, top + 30, faded(0xFF8F8A86L, alpha), false)
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden() || Link.player == null) return
        val now = System.currentTimeMillis()
        val y = (height * 0.2).toInt()

        // Priority is entry card, then countdown chip, then notice; each early return keeps the
        // later ones from drawing.
        val card = zone != null && enteredAt != 0L && now - enteredAt < ENTER_MS
        if (card) {
            val age = now - enteredAt
            // Fades over the last 600 ms, so at age 3700 alpha is 300/600 = 0.5; the slide
            // completes in the first 250 ms.
            val a = if (age > ENTER_MS - 600) (ENTER_MS - age) / 600.0 else 1.0
            card(width, y, a, minOf(1.0, age / SLIDE_MS))
            return
        }

        if (zone == null && protectedUntil > now) {
            val left = protectedUntil - now
            // Rounding up makes 0.2 s left show as 1s rather than 0s.
            val s = ceil(left / 1000.0).toInt()
            val text = "§a⛨ §fProtected §7· §f${s}s"
            val w = maxOf(120, Hud.textWidth(text) + 16)
            val x = width / 2 - w / 2
            Hud.rect(x, y, x + w, y + 16, 0xD0100C0CL)
            Hud.rect(x, y, x + 2, y + 16, YELLOW)
            Hud.text(text, x + 8, y + 3, 0xFFFFFFFFL, false)
            // Bar fill is the remaining time over a 10 s full scale, capped at 1 for longer
            // values.
            Hud.bar(x + 2, y + 14, w - 2, 2, minOf(1.0, left / PROTECTION_MS), YELLOW, 0x60000000)
            return
        }

        val text = noticeText ?: return
        val age = now - noticeAt
        if (age >= NOTICE_MS) return
        // Fades over the final 500 ms; age 2750 gives a=0.5, alpha 128 in the top byte, and a
        // background alpha of 105 (82%).
        val a = if (age > NOTICE_MS - 500) (NOTICE_MS - age) / 500.0 else 1.0
        val alpha = max(0, (a * 255).roundToInt())
        val w = Hud.textWidth(text) + 16
        val x = width / 2 - w / 2
        Hud.rect(x, y, x + w, y + 14, ((alpha * 0.82).roundToInt() shl 24) or 0x100C0C)
        Hud.rect(x, y, x + 2, y + 14, (alpha shl 24) or 0xF87171)
        Hud.text(text, x + 8, y + 3, (alpha shl 24) or 0xF87171, false)
    }
}
