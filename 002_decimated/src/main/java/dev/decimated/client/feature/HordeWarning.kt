package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import net.minecraft.network.chat.Component
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Warns of nightfall in the overworld. In the last minute before dark: a
 * heartbeat that speeds up as night nears, a reddening vignette and a
 * countdown. When night begins, a horn and a "NIGHTFALL" title, once per day.
 */
object HordeWarning : Feature() {
	private const val NIGHTFALL = 13_000.0
	/**
	 * 20 ticks a second.
	 */
	private const val WARN_TICKS = 1200.0 // warn the last 60s before dark

	private var nextBeat = 0L
	private var wasNight = false
	/**
	 * Starts at a value no day number matches, so the first night can be announced.
	 */
	private var announcedFor = -1.0

	private fun ticksToNightfall(): Double {
		val t = Game.dayTime()
		// -1 marks that day time is already past nightfall.
		return if (t < NIGHTFALL) NIGHTFALL - t else -1.0
	}

	private fun overworld() = Game.dimension() == "minecraft:overworld"

	override fun tick() {
		if (!Game.inGame() || !overworld()) return
		val left = ticksToNightfall()
		// Day time from 23000 on no longer counts as night.
		val night = left < 0 && Game.dayTime() < 23_000

		// Fires only on the change into night. wasNight starts false, so joining at night
		// announces once for that day.
		if (night && !wasNight && Settings.values.hordeWarning && announcedFor != Game.day()) {
			announcedFor = Game.day()
			Client.sound("minecraft:event.raid.horn", 0.5f, 0.8f)
			val gui = Client.mc.gui
			gui.setTimes(10, 50, 20)
			gui.setSubtitle(Component.literal("§cThe horde is hunting"))
			gui.setTitle(Component.literal("§4NIGHTFALL"))
		}
		// Kept up to date while the warning is off, so turning it on mid-night does not fire the
		// horn.
		wasNight = night

		if (!Settings.values.hordeWarning || left < 0 || left > WARN_TICKS) return
		val now = System.currentTimeMillis()
		if (now >= nextBeat) {
			// beat quickens as nightfall nears
			val urgency = (left / WARN_TICKS)
			// Here urgency runs from 1 at sixty seconds out to 0 at nightfall. At 600 ticks left
			// it is 0.5: the next beat comes in 950 ms at volume 0.8.
			nextBeat = now + (500 + urgency * 900).toLong()
			Client.sound("minecraft:entity.warden.heartbeat", (0.6 + (1 - urgency) * 0.4).toFloat())
		}
	}

	override fun render(width: Int, height: Int, partialTick: Float) {
		if (!Settings.values.hordeWarning || !Game.inGame() || Game.hudHidden() || !overworld()) return
		val left = ticksToNightfall()
		if (left < 0 || left > WARN_TICKS) return
		val urgency = 1 - (left / WARN_TICKS)

		// a faint throb synced to the beat, read through the screen's edge
		val beatPhase = 1 - max(0L, nextBeat - System.currentTimeMillis()) / (500 + left / WARN_TICKS * 900)
		// Only the first 40% of each interval throbs.
		val pulse = max(0.0, 1 - beatPhase * 2.5)
		// red vignette, stronger as night nears and on each beat
		Look.vignette(
			width, height, 0xE5484D,
			(40 + urgency * 60 + pulse * 70).roundToInt(),
			(30 + urgency * 30).roundToInt()
		)

		// live countdown on a dark pill
		val seconds = ceil(left / 20).toInt()
		val text = "§c☠ THE HORDE IS COMING §7· §f${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
		val w = Hud.textWidth(text)
		Hud.rect(width / 2 - w / 2 - 6, 31, width / 2 + w / 2 + 6, 44, 0xC0100C0C)
		Hud.text(text, width / 2 - w / 2, 34, 0xFFFFFFFF, true)
	}
}
