package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud

/**
 * The hotbar: a gradient shelf with a hairline frame and slot wells. The
 * selected slot gets a red glow, underline and corner brackets, and the XP
 * progress runs along the shelf's top edge. An off-hand pocket sits to the
 * left while something is held there.
 */
object Hotbar : Feature() {
	private const val TOP = 0xF02C2827
	private const val BOTTOM = 0xF01B1818
	private const val OUTLINE = 0xFF050404
	private const val BEVEL_LIGHT = 0xFF4D4745
	private const val BEVEL_DARK = 0xFF0F0D0D
	private const val SLOT = 0xFF151212
	private const val SLOT_TOP = 0xFF0B0909
	private const val SLOT_BOTTOM = 0xFF3E3836
	private const val RED = 0xFFC4262C
	private const val RED_GLOW = 0x50C4262C
	private const val XP = 0xFF80FF20
	private const val NUMBER = 0x80A8A29E

	init {
		Hud.hideVanilla("hotbar")
	}

	/** Whether the off-hand holds something, so the pocket is drawn. */
	private var offhand = false

	/** Width the off-hand pocket reserves left of the dock. */
	fun offhandWidth() = if (offhand) 24 + 2 else 0

	override fun tick() {
		// Slot 40 is read as the off-hand.
		offhand = Game.inGame() && !Game.slot(40).isEmpty
	}

	/** The shelf: gradient fill, hairline frame, bevel highlight/shadow. */
	fun frame(x: Int, y: Int, w: Int, h: Int) {
		Hud.gradient(x, y, x + w, y + h, TOP, BOTTOM)
		Hud.outline(x, y, w, h, OUTLINE)
		Hud.rect(x + 1, y + 1, x + w - 1, y + 2, BEVEL_LIGHT)
		Hud.rect(x + 1, y + h - 2, x + w - 1, y + h - 1, BEVEL_DARK)
	}

	/** A slot well: dark cavity, dark edge top-left, light edge bottom-right. */
	fun slotCell(x: Int, y: Int) {
		Hud.rect(x, y, x + 18, y + 18, SLOT)
		Hud.rect(x, y, x + 18, y + 1, SLOT_TOP)
		Hud.rect(x, y, x + 1, y + 18, SLOT_TOP)
		// Bottom and right edges are drawn last, so they cover the top and left edges where they
		// meet.
		Hud.rect(x, y + 17, x + 18, y + 18, SLOT_BOTTOM)
		Hud.rect(x + 17, y, x + 18, y + 18, SLOT_BOTTOM)
	}

	/** Red L-shaped corner marks around the selected slot. */
	private fun brackets(x: Int, y: Int, size: Int) {
		val l = 5 // arm length
		// r and b are the last pixels inside, so the rects below end at +1.
		val r = x + size - 1
		val b = y + size - 1
		// top-left, top-right, bottom-left, bottom-right
		Hud.rect(x, y, x + l, y + 1, RED); Hud.rect(x, y, x + 1, y + l, RED)
		Hud.rect(r - l + 1, y, r + 1, y + 1, RED); Hud.rect(r, y, r + 1, y + l, RED)
		Hud.rect(x, b, x + l, b + 1, RED); Hud.rect(x, b - l + 1, x + 1, b + 1, RED)
		Hud.rect(r - l + 1, b, r + 1, b + 1, RED); Hud.rect(r, b - l + 1, r + 1, b + 1, RED)
	}

	override fun render(width: Int, height: Int, partialTick: Float) {
		if (!Game.inGame() || Game.hudHidden() || Game.gameMode() == "spectator") return
		val x = width / 2 - 91
		val y = height - HOTBAR_HEIGHT
		val selected = Game.selectedSlot()

		// Off-hand pocket: a lone slot framed like the hotbar, left of it.
		if (offhand) {
			val ox = x - 26
			frame(ox, y, 24, HOTBAR_HEIGHT)
			slotCell(ox + 3, y + 2)
			Hud.slot(40, ox + 4, y + 3)
		}

		frame(x, y, HOTBAR_WIDTH, HOTBAR_HEIGHT)
		// The XP meter is 180 wide, inset 1 px in the 182 px frame, on a background of 0.
		Hud.bar(x + 1, y, 180, 1, Game.xpProgress(), XP, 0)

		for (i in 0 until 9) {
			// Slots sit 20 apart, an 18 px well plus a 2 px gap; the ninth ends at x + 180,
			// leaving 2 px of frame.
			val sx = x + 2 + i * 20
			slotCell(sx, y + 2)
			val hit = i == selected
			if (hit) {
				// red glow behind the selected well, the well redrawn on top, and an underline
				Hud.rect(sx - 1, y + 1, sx + 19, y + 21, RED_GLOW)
				// Redrawing the well over the glow leaves only a 1 px red ring around it.
				slotCell(sx, y + 2)
				Hud.rect(sx + 1, y + 19, sx + 17, y + 20, RED)
			}
			// the slot number sits in the well's corner, under the item
			Hud.text((i + 1).toString(), sx + 2, y + 3, NUMBER, false)
			Hud.slot(i, sx + 1, y + 3)
			// Drawn last so the corners sit above the item.
			if (hit) brackets(sx - 1, y + 1, 20)
		}
	}
}
