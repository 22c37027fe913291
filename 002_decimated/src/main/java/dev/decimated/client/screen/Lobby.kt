/*
 * Draws an animated campfire scene in the free area to the right of a menu column, keeping its
 * state in this object's fields between calls. Each draw call derives a capped time step from the
 * previous frame's timestamp and a flicker value that tints the figures and sizes the glow pools.
 * It places the player and up to three lobby survivors around a campfire item. It spawns, moves
 * and expires smoke, ember and ash particles, and paces a zombie crossing the horizon plus crackle
 * sounds on their own timers. An eased attention value turns the figures' heads toward the zombie,
 * and everything except the name labels is drawn inside one clip region.
 */
package dev.decimated.client.screen

import dev.decimated.client.Client
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

object Lobby {

    /**
     * Particle kinds stored in Puff.kind; any kind other than EMBER or ASH is drawn as smoke.
     */
    private const val SMOKE = 0
    private const val EMBER = 1
    private const val ASH = 2

    /**
     * Position is in pixels and moves by velocity (pixels per second) times the frame step; born
     * and life are milliseconds, and the particle is dropped once now - born reaches life.
     */
    private class Puff(var x: Double, var y: Double, val vx: Double, val vy: Double,
                       val size: Double, val born: Long, val life: Double, val kind: Int)

    private const val ZOMBIE = "minecraft:textures/entity/zombie/zombie.png"

    /**
     * A var so it can be replaced by a trimmed copy once it grows past 110 entries.
     */
    private var puffs = ArrayList<Puff>()
    private var lastSpawn = 0L
    private var lastAsh = 0L
    private var lastFrame = System.currentTimeMillis()
    private var nextCrackle = 0L
    /**
     * -1 while no zombie is crossing; otherwise the time the current crossing began.
     */
    private var walkerStart = -1L
    private const val WALKER_MS = 22_000.0
    private var nextWalker = System.currentTimeMillis() + 8_000
    private var attention = 0.0  // -1 looking left (towards the walker), +1 right, eased

    /**
     * Three sines at unrelated frequencies so the flicker has no obvious period; the result stays
     * between 0.1 and 1.0 around 0.55.
     */
    private fun flicker(t: Double): Double =
        0.55 + 0.2 * sin(t * 7.3) + 0.15 * sin(t * 13.1 + 1.7) + 0.1 * sin(t * 23.7 + 0.4)

    /**
     * Opaque warm tint that brightens with light and darkens with dim; at light 0.55 and dim 0, k
     * is 0.8875, giving r 239, g 182, b 146.
     */
    private fun firelit(light: Double, dim: Double = 0.0): Int {
        val k = 0.75 + light * 0.25 - dim * 0.35
        val r = (255 * min(1.0, k + 0.05)).roundToInt().coerceIn(0, 255)
        val g = (205 * k).roundToInt().coerceIn(0, 255)
        val b = (165 * k).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Seven flattened rectangles, each 0.45 as tall as wide, drawn from outermost to innermost;
     * inner rings get more alpha, so the overlap brightens toward the centre (at strength 1, ring
     * 7 has alpha 3 and ring 1 has 19).
     */
    private fun glow(cx: Double, cy: Double, radius: Double, color: Int, strength: Double) {
        val rings = 7
        for (i in rings downTo 1) {
            val r = radius * i / rings
            val alpha = (strength * 22 * (1 - i / (rings + 1.0))).roundToInt()
            if (alpha <= 0) continue
            Hud.rect(
                (cx - r).roundToInt(), (cy - r * 0.45).roundToInt(),
                (cx + r).roundToInt(), (cy + r * 0.45).roundToInt(),
                (alpha shl 24) or (color and 0xFFFFFF)
            )
        }
    }

    /**
     * Flat dark shapes along the horizon, sized in u pixels per step: three trees, a fence, and a
     * car with a dim orange window.
     */
    private fun silhouettes(l: Double, r: Double, horizon: Double, u: Int) {
        val dark = 0xE00A0808
        fun tree(x: Double, h: Int) {
            Hud.rect(x, horizon - h * u, x + u, horizon, dark)
            Hud.rect(x - 3 * u, horizon - h * 0.7 * u, x, horizon - h * 0.7 * u + u, dark)
            Hud.rect(x - 3 * u, horizon - h * 0.85 * u, x - 2 * u, horizon - h * 0.7 * u, dark)
            Hud.rect(x + u, horizon - h * 0.55 * u, x + 4 * u, horizon - h * 0.55 * u + u, dark)
            Hud.rect(x + 3 * u, horizon - h * 0.75 * u, x + 4 * u, horizon - h * 0.55 * u, dark)
        }
        tree(l + 6 * u, 16)
        tree(r - 10 * u, 21)
        tree(r - 30 * u, 12)
        val fenceL = l + 16 * u
        val fenceR = l + 44 * u
        var x = fenceL
        // Posts every 7 units across the 28-unit fence span, so five posts at 0, 7, 14, 21 and 28.
        while (x <= fenceR) {
            Hud.rect(x, horizon - 5 * u, x + u, horizon, dark)
            x += 7 * u
        }
        Hud.rect(fenceL, horizon - 4 * u, fenceR, horizon - 3.5 * u, dark)
        Hud.rect(fenceL, horizon - 2 * u, fenceR - 9 * u, horizon - 1.5 * u, dark)
        // far-off car by the road line
        val carX = r - 26 * u
        Hud.rect(carX, horizon - 5 * u, carX + 14 * u, horizon, dark)
        Hud.rect(carX + 3 * u, horizon - 8 * u, carX + 10 * u, horizon - 5 * u, dark)
        Hud.rect(carX + 4 * u, horizon - 7 * u, carX + 6 * u, horizon - 5.5 * u, 0x60FF8A2A)
    }

    /**
     * Returns before touching any state when the free width is under 220 or the height under 230;
     * lastFrame then goes stale, but the dt cap limits the jump on the next drawn frame.
     */
    fun draw(width: Int, height: Int, columnEnd: Int, backgroundReady: Boolean) {
        val free = width - columnEnd
        if (free < 220 || height < 230) return

        val now = System.currentTimeMillis()
        // Capped at 0.1 s so a long gap between frames does not fling particles or snap the
        // attention easing.
        val dt = min(0.1, (now - lastFrame) / 1000.0)
        lastFrame = now
        val t = now / 1000.0
        val light = flicker(t)

        // For example, height 400 gives u 40; the clamp keeps figures readable on small windows
        // and bounded on large ones.
        val u = (height * 0.1).toInt().coerceIn(26, 52).toDouble() // one world unit
        val l = columnEnd + 10.0
        val r = width - 4.0
        val groundY = height - 48.0 // feet baseline
        val horizon = groundY - u * 1.6
        val pan = sin(t * 0.08) * u * 0.3 // slow sideways drift of the whole scene
        val centre = (l + (r - l) * 0.52 + pan).toInt().toDouble()

        // distant backdrop, only when the real background isn't ready
        if (!backgroundReady)
            Hud.gradient(l, horizon - u * 3, r, height - 30, 0x00000000, 0xC0000000)
        Hud.clip(l, 0, r, height - 30)
        // Silhouette unit is u / 14 rounded with a minimum of 2, so u 40 gives 3.
        if (!backgroundReady) silhouettes(l + pan * 0.4, r + pan * 0.4, horizon, max(2, (u / 14).roundToInt()))

        // the lurking walker: now and then a zombie drifts across the distance
        if (walkerStart < 0 && now >= nextWalker) {
            walkerStart = now
            Client.sound("minecraft:entity.zombie.ambient", 0.12f, 0.8f)
        }
        var walkerX: Double? = null
        if (walkerStart >= 0) {
            // Progress from 0 to 1 over the 22 s crossing.
            val p = (now - walkerStart) / WALKER_MS
            if (p >= 1.0) {
                walkerStart = -1
                // The next crossing starts 25 to 45 s after this one ends.
                nextWalker = now + 25_000 + (Math.random() * 20_000).toLong()
            } else {
                // Moves right to left from 20 px past the right edge (p 0) to 20 px past the left
                // edge (p 1), shifted by the parallax pan.
                walkerX = r + 20 - p * (r - l + 40) + pan * 0.4
                Hud.figure(walkerX, horizon + 2, u * 0.42, -90, 0, 10, "zombie", ZOMBIE, 0xFF2A2A2A)
            }
        }
        val wanted = when {
            walkerX == null -> 0.0
            walkerX < centre -> -1.0
            else -> 1.0
        }
        // Eases toward the target by dt * 0.8 of the gap each frame, about 1.3% at 60 fps, so
        // heads turn over roughly a second or more.
        attention += (wanted - attention) * min(1.0, dt * 0.8)

        // the fire's light pool
        val fireX = centre + u * 0.75
        glow(fireX, groundY - u * 0.15, u * 2.8, 0xFF8A2A, 0.75 + light * 0.35)
        glow(fireX, groundY - u * 0.35, u * 1.1, 0xFFC24A, 0.6 + light * 0.4)

        // who sits here: up to three other survivors from the lobby list; offline ones sit dimmer
        val (survivors, myClan) = MainMenu.lobbyInfo()
        val me = Game.playerName().lowercase()
        // Drops the player by case-insensitive name and any entry with an empty uuid, then sorts
        // and keeps three; list positions 0, 1 and 2 decide the seats below.
        val mates = survivors
            .filter { it.name.lowercase() != me && it.uuid.isNotEmpty() }
            .sortedWith(MatesThenOnline(MatesInMyClanFirst(myClan)))
            .take(3)
        // Label text and anchor, collected while drawing figures and drawn after the clip ends.
        val names = ArrayList<Triple<String, Double, Double>>()
        // Scales the 16 px item so it spans 1.1 units.
        val campfireScale = u * 1.1 / 16 // campfire item scaled to the world units

        // second mate: standing behind the fire
        mates.getOrNull(1)?.let { back ->
            val bx = fireX + u * 0.2
            val by = groundY - u * 0.45
            Hud.figure(bx, by, u * 0.85, 15, look(t, -10.0, 1), 12, "stand", back.uuid,
                firelit(light, if (back.online) 0.5 else 0.8))
            names += Triple(back.name, bx, by - u * 1.95)
        }
        // Pop in finally so the pushed transform is restored even if item drawing throws.
        Hud.push()
        try {
            // With the scale applied, the 16 px item spans fireX ± 8 scaled pixels and sits from
            // 13 scaled pixels above groundY to 3 below.
            Hud.translate(fireX - 8 * campfireScale, groundY - 13 * campfireScale, 150)
            Hud.scale(campfireScale)
            Hud.item("minecraft:campfire", 0, 0)
        } finally {
            Hud.pop()
        }

        // you: seated left of the fire
        val youX = centre - u * 0.85
        shadow(u, groundY, youX)
        // Head tilt sways between 4 and 12 over a slow sine.
        Hud.figure(youX, groundY, u, 70, look(t, 5.0, -1), 8.0 + sin(t * 0.5) * 4, "sit", "",
            firelit(light))
        names += Triple(Game.playerName(), youX, groundY - u * 1.35)

        // first mate: seated on the fire's right
        mates.getOrNull(0)?.let { mate ->
            val rx = fireX + u * 1.6
            shadow(u, groundY, rx)
            Hud.figure(rx, groundY, u, -70, look(t, -5.0, 1), 10, "sit", mate.uuid,
                firelit(light, if (mate.online) 0.0 else 0.45))
            names += Triple(mate.name, rx, groundY - u * 1.35)
        }
        // third mate: leaning on the far left
        mates.getOrNull(2)?.let { lean ->
            val lx = youX - u * 1.4
            shadow(u, groundY, lx)
            Hud.figure(lx, groundY, u * 0.97, 40, look(t, 10.0, -1), 5, "lean", lean.uuid,
                firelit(light, if (lean.online) 0.25 else 0.65))
            names += Triple(lean.name, lx, groundY - u * 1.95)
        }

        // spawning: embers and smoke off the fire, ash over everything
        if (now - lastSpawn > 110) {
            lastSpawn = now
            val ember = Math.random() < 0.45
            puffs.add(
                Puff(
                    fireX + (Math.random() - 0.5) * u * 0.4, groundY - u * 0.55,
                    (Math.random() - 0.3) * (if (ember) 14.0 else 8.0),
                    -(if (ember) 30.0 + Math.random() * 30 else 12.0 + Math.random() * 8),
                    if (ember) 1.0 else 3.0 + Math.random() * 3,
                    now, if (ember) 900.0 + Math.random() * 900 else 2600.0 + Math.random() * 1600,
                    if (ember) EMBER else SMOKE
                )
            )
        }
        // Ash appears every 260 ms at a random x three units above the horizon, drifting left and
        // down for 9 s.
        if (now - lastAsh > 260) {
            lastAsh = now
            puffs.add(
                Puff(
                    l + Math.random() * (r - l), horizon - u * 3, -6.0 - Math.random() * 6,
                    6.0 + Math.random() * 6, 1.0,
                    now, 9000.0, ASH
                )
            )
        }
        // Keeps the newest 110 particles before dropping expired ones.
        if (puffs.size > 110) puffs = ArrayList(puffs.takeLast(110))
        puffs.removeAll { now - it.born >= it.life }
        for (p in puffs) {
            val age = (now - p.born) / p.life
            // Adds a sideways wobble of up to 6 px/s whose phase depends on age and size.
            p.x += (p.vx + sin((now - p.born) / 400.0 + p.size) * 6) * dt
            p.y += p.vy * dt
            val px = p.x.roundToInt(); val py = p.y.roundToInt()
            when (p.kind) {
                ASH -> {
                    // Alpha rises to 120 at mid-life and falls back to 0.
                    val a = (120 * sin(age * PI)).roundToInt().coerceIn(0, 255)
                    Hud.rect(px, py, px + 1, py + 1, (a shl 24) or 0x00B8B0A8)
                }
                EMBER -> {
                    // Embers blink: skipped on frames where this sine is at or below -0.3, with
                    // born as a per-particle phase.
                    if (sin(now / 60.0 + p.born) <= -0.3) continue
                    val a = (255 * (1 - age)).roundToInt().coerceIn(0, 255)
                    Hud.rect(px, py, px + 1, py + 1,
                        (a shl 24) or (if (age < 0.5) 0xFFD27A else 0xFF7A2A))
                }
                else -> {
                    // Smoke grows by up to 0.35 units and fades in to alpha 70 over the first 15%
                    // of life, then fades linearly; age 0.075 and age 0.5 both give 35.
                    val s1 = p.size + age * u * 0.35
                    val a = (70 * if (age < 0.15) age / 0.15 else 1 - age).roundToInt()
                    if (a > 0) Hud.rect(
                        (p.x - s1 / 2).roundToInt(), (p.y - s1 / 2).roundToInt(),
                        (p.x + s1 / 2).roundToInt(), (p.y + s1 / 2).roundToInt(),
                        (a shl 24) or 0x3A3634
                    )
                }
            }
        }
        // a few ground-hugging mist bands drifting in the hollow
        val span = r - l
        repeat(4) { i ->
            val drift = (t * (6.0 + i * 3) + i * 211) % (span + span * 0.7)
            val x = l + drift - span * 0.7
            val y = groundY - u * 0.25 + i * u * 0.12
            // Alpha varies between 14 and 42.
            val a = (28 + 14 * sin(t * 0.4 + i)).roundToInt()
            Hud.rect(
                x.roundToInt(), y.roundToInt(), (x + span * 0.7).roundToInt(),
                (y + u * 0.3).roundToInt(), (a shl 24) or 0x8A8F96
            )
        }
        Hud.endClip()

        // names, after the clip so they are never cut off
        for ((name, x, y) in names) {
            // Text is drawn at 0.75 scale on a dark box padded 3 px each side.
            val w = Hud.textWidth(name) * 0.75
            Hud.rect(
                (x - w / 2 - 3).roundToInt(), (y - 1).roundToInt(),
                (x + w / 2 + 3).roundToInt(), (y + 7).roundToInt(), 0x80000000
            )
            Hud.textScaled(name, x - w / 2, y, 0xFFE7E5E4, 0.75)
        }

        // an occasional fire crackle, volume and pitch varied each time
        if (now >= nextCrackle) {
            // Crackles every 1.2 to 3 s with volume 0.35 to 0.55 and pitch 0.9 to 1.1.
            nextCrackle = now + 1200 + (Math.random() * 1800).toLong()
            Client.sound("minecraft:block.campfire.crackle",
                (0.35 + Math.random() * 0.2).toFloat(), (0.9 + Math.random() * 0.2).toFloat())
        }
    }

    /**
     * side flips the turn direction per figure; with attention -1 and side 1, a base of -5 turns
     * to -50 before the ±6 sway.
     */
    private fun look(t: Double, base: Double, side: Int): Double =
        base + attention * side * 45 + sin(t * 0.3 + base) * 6

    /**
     * A dark strip one size wide, centred on x, from 1 px above groundY to 2 px below.
     */
    private fun shadow(size: Double, groundY: Double, x: Double) =
        Hud.rect((x - size * 0.5).roundToInt(), groundY - 1,
            (x + size * 0.5).roundToInt(), groundY + 2, 0x60000000)
}
