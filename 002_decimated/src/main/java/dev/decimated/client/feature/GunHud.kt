package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.PointBlank
import kotlin.math.ceil
import kotlin.math.max

/**
 * Ammo plaque for PointBlank guns, drawn in place of the mod's own ammo
 * display: the held gun's icon in a bracketed chip, the ammo count coloured
 * by how full the magazine is, the fire-mode badge and the reserve count.
 */
object GunHud : Feature() {
	private const val TEXT = 0xFFE7E5E4
	private const val MUTED = 0xFF8F8A86
	private const val LOW = 0xFFFCD34D
	private const val EMPTY = 0xFFF05252
	private const val RED = 0xFFC4262C

	private const val HEIGHT = 22
	private const val WIDTH = 104

	private var gun: PointBlank.Gun? = null
	private var lastAmmo = 0
	private var changedAt = 0L

	init {
		Hud.hideVanilla("pointblank:ammo")
		// -1 matches no ammo count, so the first tick with a gun records a change and the count
		// pops.
		lastAmmo = -1
	}

	override fun tick() {
		if (!Game.inGame()) return
		val g = PointBlank.gun()
		gun = g
		if (g != null && g.ammo != lastAmmo) {
			lastAmmo = g.ammo
			changedAt = System.currentTimeMillis()
		}
		// Reset when no gun is held, so drawing a gun again pops the count even if its ammo is
		// unchanged.
		if (g == null) lastAmmo = -1
	}

	/**
	 * Unknown fire types fall back to the fire-mode text, or "?" when that is empty.
	 */
	private fun badge(fireType: String, fireMode: String): String = when (fireType.uppercase()) {
		"SINGLE" -> "SEMI"
		"BURST" -> "BURST"
		"AUTOMATIC" -> "AUTO"
		else -> fireMode.ifEmpty { "?" }.uppercase()
	}

	/** Thin red brackets at the chip corners. */
	private fun brackets(x: Int, y: Int, size: Int) {
		val l = 4
		Hud.rect(x, y, x + l, y + 1, RED); Hud.rect(x, y, x + 1, y + l, RED)
		Hud.rect(x + size - l, y, x + size, y + 1, RED); Hud.rect(x + size - 1, y, x + size, y + l, RED)
		Hud.rect(x, y + size - 1, x + l, y + size, RED); Hud.rect(x, y + size - l, x + 1, y + size, RED)
		Hud.rect(x + size - l, y + size - 1, x + size, y + size, RED); Hud.rect(x + size - 1, y + size - l, x + size, y + size, RED)
	}

	override fun render(width: Int, height: Int, partialTick: Float) {
		val g = gun ?: return
		if (!Game.inGame() || Game.hudHidden()) return

		// Clamped to 1 so a zero capacity cannot divide by zero; the "/capacity" label then reads
		// "/1".
		val capacity = max(1, g.capacity)
		val ratio = (g.ammo.toDouble() / capacity).coerceIn(0.0, 1.0)
		val state = when {
			// For a 30-round magazine, 4 rounds (0.13) is EMPTY, 10 (0.33) is LOW and 11 (0.37) is
			// TEXT.
			g.ammo == 0 || ratio <= 0.15 -> EMPTY
			ratio <= 0.34 -> LOW
			else -> TEXT
		}

		// Bottom-right; lifted up when the plaque would run into the status
		// bars that extend right of the centered hotbar.
		val x = width - WIDTH - 4
		// 91 is half the hotbar width. At width 320, x is 212 against a limit of 355, so it lifts;
		// at 640, x is 532 against 515, so it stays.
		val dodge = x < width / 2 + 91 + 10 * 10 + 4
		val y = if (dodge) height - 44 - 6 else height - HEIGHT

		// The hotbar's frame; its top edge doubles as the ammo meter, or a
		// running sweep while reloading. The icon chip uses the slot well,
		// bracketed in red.
		Hotbar.frame(x, y, WIDTH, HEIGHT)
		// While reloading, the sweep fills from 0 to 1 every 900 ms.
		Hud.bar(x + 1, y, WIDTH - 2, 1, if (g.reloading) (System.currentTimeMillis() % 900) / 900.0 else ratio,
			if (g.reloading) MUTED else state, 0x60000000)
		Hotbar.slotCell(x + 2, y + 2)
		Hud.slot(Game.selectedSlot(), x + 3, y + 3)
		brackets(x + 2, y + 2, 18)

		val textX = x + 2 + 18 + 5
		if (g.reloading) {
			Hud.text("RELOADING", textX, y + 7, if (System.currentTimeMillis() % 800 < 400) LOW else MUTED, false)
		} else {
			// The count nudges up for a moment whenever the ammo changes.
			val pop = if (System.currentTimeMillis() - changedAt < 120) 1 else 0
			val count = g.ammo.toString()
			Hud.textScaled(count, textX, y + 5 - pop, state, 1.5)
			// The count is drawn at 1.5 scale, so its width is scaled and rounded up before
			// "/capacity" is placed 2 px after it.
			Hud.text("/$capacity", textX + ceil(Hud.textWidth(count) * 1.5).toInt() + 2, y + 9, MUTED, false)
		}

		// Fire mode and reserve share the right side, stacked at small scale.
		val mode = badge(g.fireType, g.fireMode)
		val right = x + WIDTH - 5
		// Right-aligned at 0.75 scale by offsetting the scaled width.
		Hud.textScaled(mode, right - Hud.textWidth(mode) * 0.75, y + 4, RED, 0.75)

		val reserve = "+" + g.reserve
		val reserveColor = if (g.reserve > 0) MUTED else EMPTY
		Hud.textScaled(reserve, right - Hud.textWidth(reserve) * 0.75, y + 12, reserveColor, 0.75)

		// Gun message above the plaque, on a dark ground with a red edge.
		if (g.message.isNotEmpty()) {
			// The box is anchored to the plaque's right edge and grows leftward, with 5 px padding
			// on each side.
			val mw = Hud.textWidth(g.message) + 10
			Hud.rect(x + WIDTH - mw, y - 13, x + WIDTH, y - 2, 0x90100C0C)
			Hud.rect(x + WIDTH - mw, y - 13, x + WIDTH - mw + 1, y - 2, 0xFFA4161A)
			Hud.text(g.message, x + WIDTH - mw + 5, y - 11, TEXT, false)
		}
	}
}
