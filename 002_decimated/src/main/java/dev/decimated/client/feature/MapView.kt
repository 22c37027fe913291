/*
 * Maps world coordinates onto a scaled, optionally rotated screen rectangle and draws ground
 * tiles, zone rings, markers and the player arrow through Hud, keeping everything within a square,
 * circle or hexagon mask. toScreen converts world points. halfWidth defines the mask one row at a
 * time, and inside, clampToEdge, drawGround, fillShape and span all take their clipping from it,
 * so the shapes agree. Ring and marker data are read from Link on each call and filtered to the
 * player's current world. Every Hud.push or Hud.clip opened here is closed again in the same call.
 */
package dev.decimated.client.feature

import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Map drawing helpers. A [View] is a screen rectangle showing a slice of the
 * world centered on (centerX, centerZ) at `scale` blocks per pixel. All drawing
 * goes through [Hud].
 */
object MapView {
    const val HOME = 0xFFFCD34DL
    const val GRAVE = 0xFFD6D3D1L
    const val CLAN = 0xFF22D3EEL
    const val ZONE = 0xC04ADE80L
    const val AREA = 0xB0FBBF24L
    const val AIRDROP = 0xFFF97316L
    const val SOLDIER = 0xFFA3E635L
    const val NPC = 0xFFC084FCL
    const val FRAME = 0xFF050404L

    // Palette of waypoint colors (RGB).
    val WAYPOINT_COLORS = listOf(
        0xEF4444, 0xF97316, 0xFACC15, 0x4ADE80, 0x22D3EE, 0x60A5FA,
        0xC084FC, 0xF5F5F4,
    )

    /**
     * The cosine and sine of rotation are computed once per view, so every toScreen call reuses
     * them. (x, y) is the top-left corner, and (centerX, centerZ) lands at the rectangle's center.
     */
    class View(
        val x: Double, val y: Double, val w: Double, val h: Double,
        val centerX: Double, val centerZ: Double, val scale: Double,
        /** Whole-map rotation in degrees.                                      */
        val rotation: Double = 0.0,
        /** "square", "circle", or "hexagon" reveal mask.                      */
        val shape: String = "square",
    ) {
        val cos = Math.cos(Math.toRadians(rotation))
        val sin = Math.sin(Math.toRadians(rotation))
    }

    /** Where a world point lands in screen space for this view. */
    fun toScreen(view: View, wx: Double, wz: Double): Pair<Double, Double> {
        // This gives the world offset from the center in pixels. For example, with scale 2, a
        // point 10 blocks past centerX lands 5 pixels right of the view center before rotation.
        val dx = (wx - view.centerX) / view.scale
        val dz = (wz - view.centerZ) / view.scale
        // Unrotated views skip the trigonometry. Otherwise the offset is rotated about the view
        // center by the usual 2D rotation.
        if (view.rotation == 0.0) return view.x + view.w / 2 + dx to view.y + view.h / 2 + dz
        return (view.x + view.w / 2 + dx * view.cos - dz * view.sin) to
            (view.y + view.h / 2 + dx * view.sin + dz * view.cos)
    }

    /** Screen point for a world point clamped onto the nearest mask edge. */
    fun onEdge(view: View, wx: Double, wz: Double, pad: Double): Pair<Double, Double> {
        val (sx, sy) = toScreen(view, wx, wz)
        // Points already inside the padded mask come back unchanged.
        val (ex, ey, _) = clampToEdge(view, sx, sy, pad)
        return ex to ey
    }

    /** Draws map slot [slot] clipped to the view's shape; non-square shapes  *
     *  are clipped one scanline at a time.                                    */
    fun drawGround(slot: Int, view: View) {
        val cx = view.x + view.w / 2.0
        val cy = view.y + view.h / 2.0
        if (view.shape == "square") {
            Hud.clip(view.x, view.y, view.x + view.w, view.y + view.h)
            drawGroundLayer(view, slot, cx, cy)
            Hud.endClip()
            return
        }
        // Each pixel row gets its own one-pixel-high clip, as wide as the mask at that row's
        // midpoint, and rows outside the mask are skipped. The whole ground layer is redrawn for
        // every row, so the cost grows with view height.
        for (py in floor(view.y).toInt() until ceil(view.y + view.h).toInt()) {
            val d = halfWidth(view.shape, view.w, view.h, py + 0.5 - cy) ?: continue
            Hud.clip((cx - d).roundToInt(), py, (cx + d).roundToInt(), py + 1)
            drawGroundLayer(view, slot, cx, cy)
            Hud.endClip()
        }
    }

    private fun drawGroundLayer(view: View, slot: Int, cx: Double, cy: Double) {
        if (view.rotation == 0.0) {
            Hud.map(slot, view.x, view.y, view.w, view.h, view.centerX, view.centerZ, view.scale); return
        }
        // A rotated map is drawn as a square whose side is the view's diagonal plus 2, so its
        // corners still cover the view after turning. For example, a 100x100 view draws a 144x144
        // square (ceil(141.42) + 2).
        val d = ceil(hypot(view.w, view.h)) + 2
        // The translate, rotate, translate sequence turns the map about the view center. The pop
        // in finally restores the transform even if a draw throws.
        Hud.push(); try { Hud.translate(cx, cy); Hud.rotate(view.rotation); Hud.translate(-cx, -cy)
            Hud.map(slot, cx - d / 2.0, cy - d / 2.0, d, d, view.centerX, view.centerZ, view.scale)
        } finally { Hud.pop() }
    }

    /** Half-width of the mask at a vertical distance from the view center.      */
    fun halfWidth(shape: String, w: Double, h: Double, dy: Double): Double? {
        // Returns null when the row lies outside the shape, and callers skip or reject such rows.
        val ady = abs(dy)
        return when (shape) {
            "circle" -> {
                // The circle's radius is half the shorter side. For example, w=100, h=80 and dy=30
                // give r=40 and a half-width of sqrt(1600-900) ≈ 26.46.
                val r = minOf(w, h) / 2.0
                if (ady > r) null else sqrt((r * r) - (ady * ady))
            }
            "hexagon" -> {
                // The hexagon is sized from the width alone and ignores h. Its half-width shrinks
                // by dy/sqrt(3) from w/2 at the center row. For example, w=100 and dy=20 give
                // 50-11.55 ≈ 38.45.
                val r = w / 2.0
                if (ady > r * HEX) null else r - (ady / sqrt(3.0))
            }
            else -> if (ady > h / 2.0) null else w / 2.0
        }
    }

    /**
     * This is multiplied by the hexagon's half-width to get how far above and below the center row
     * the hexagon reaches.
     */
    const val HEX = 0.8660254
    /**
     * Width in pixels of the halo drawn outside each zone ring; shade also uses it to widen its
     * off-screen test.
     */
    private const val FADE = 8

    /**
     * The square test is half-open, excluding the right and bottom edges, and shrinks by pad on
     * every side. Other shapes shrink width and height by 2*pad and compare |sx-cx| inclusively
     * with the mask's half-width at that row.
     */
    fun inside(view: View, sx: Double, sy: Double, pad: Double = 0.0): Boolean {
        val cx = view.x + view.w / 2.0
        val cy = view.y + view.h / 2.0
        if (view.shape == "square") {
            return sx >= view.x + pad && sx < view.x + view.w - pad &&
                sy >= view.y + pad && sy < view.y + view.h - pad
        }
        val dy = sy - cy
        val d = halfWidth(view.shape, view.w - pad * 2.0, view.h - pad * 2.0, dy) ?: return false
        return abs(sx - cx) <= d
    }

    /**
     * Binary-searches along the ray from the view center to the point for the last fraction still
     * inside the padded mask. Eighteen halvings leave an error under 1/262144 of the ray length.
     * The flag is true when the point was moved. Because lo starts at 0, the center itself is
     * taken to be inside.
     */
    private fun clampToEdge(view: View, sx: Double, sy: Double, pad: Double): Triple<Double, Double, Boolean> {
        if (inside(view, sx, sy, pad)) return Triple(sx, sy, false)
        val cx = view.x + view.w / 2.0
        val cy = view.y + view.h / 2.0
        val dx = sx - cx
        val dy = sy - cy
        var lo = 0.0
        var hi = 1.0
        repeat(18) {
            val mid = (lo + hi) / 2.0
            if (inside(view, cx + dx * mid, cy + dy * mid, pad)) lo = mid else hi = mid
        }
        return Triple(cx + dx * lo, cy + dy * lo, true)
    }

    /** Fill the same reveal geometry used to clip map tiles.                    */
    fun fillShape(shape: String, x: Double, y: Double, w: Double, h: Double, color: Long) {
        // Uses the same per-row halfWidth and rounding as drawGround, so a fill drawn here lines
        // up with the clipped map.
        if (shape == "square") { Hud.rect(x, y, x + w, y + h, color); return }
        val cx = x + w / 2.0
        val cy = y + h / 2.0
        for (py in floor(y).toInt() until ceil(y + h).toInt()) {
            val d = halfWidth(shape, w, h, py + 0.5 - cy) ?: continue
            Hud.rect((cx - d).roundToInt(), py, (cx + d).roundToInt(), py + 1, color)
        }
    }

    private class Ring(val x: Double, val z: Double, val radius: Double, val color: Long, val name: String)

    /**
     * Returns false whenever either world name is null or empty, so items without a world are
     * skipped and nothing matches when there is no player.
     */
    private fun sameWorld(world: String?) =
        !world.isNullOrEmpty() && !Link.player?.world.isNullOrEmpty() &&
            world == Link.player?.world

    /** Draws [text] centered on (sx, sy).                                    */
    fun symbol(text: String, sx: Double, sy: Double, color: Number) {
        // Text is centered horizontally by its measured width and raised 4 pixels from sy.
        val width = Hud.textWidth(text); Hud.text(text, (sx - width / 2.0).roundToInt(),
            (sy - 4).roundToInt(), color, true)
    }

    /** Shades, outlines and labels the areas and zones in the player's world,
     *  clipped to the view. [names] labels rings even when the name doesn't fit inside. */
    fun drawZones(view: View, names: Boolean = false) {
        // Each pass runs over the whole list, so all fills lie under all outlines and all labels
        // sit on top. Areas come first in the list, so within each pass they are painted under
        // zones.
        Hud.clip(view.x, view.y, view.x + view.w, view.y + view.h)
        // Areas draw before zones.
        val rings = Link.areas.filter { sameWorld(it.world) }
            .map { Ring(it.x, it.z, it.radius, AREA, it.name) } +
            Link.zones.filter { sameWorld(it.world) }
                .map { Ring(it.x, it.z, it.radius, ZONE, "\u26E8 ${it.name}") }
        for (ring in rings) shade(view, ring)
        for (ring in rings) rim(view, ring)
        for (ring in rings) label(view, ring, names)
        Hud.endClip()
    }

    private fun shade(view: View, ring: Ring) {
        val r = ring.radius / view.scale
        val (cx, cy) = toScreen(view, ring.x, ring.z)
        // Skips rings whose circle plus halo lies entirely outside the view box.
        if (cx + r + FADE < view.x || cx - r - FADE > view.x + view.w) return
        if (cy + r + FADE < view.y || cy - r - FADE > view.y + view.h) return
        // Faint fill inside the ring, then a halo fading out over FADE pixels
        // beyond it, both limited to the mask.
        val rgb = ring.color and 0xFFFFFFL
        span(view, cx, cy, 0.0, r, 0x22000000L or rgb)
        for (k in 1..FADE) {
            val a = (34 * (1 - k / 9.0) * (1 - k / 9.0)).toInt()
            if (a > 0) span(view, cx, cy, r + k - 1, r + k, (a.toLong() shl 24) or rgb)
        }
    }

    /**
     * Fills the annulus between inner and outer row by row, trimming each row to the mask's
     * horizontal extent. A row that crosses the inner hole yields two segments, and rows stay
     * within the view's vertical range.
     */
    private fun span(view: View, cx: Double, cy: Double, inner: Double, outer: Double, color: Long) {
        for (py in max(view.y, cy - outer).toInt() until min(view.y + view.h, cy + outer).toInt()) {
            val dy = py + 0.5 - cy
            val o = sqrt(max(0.0, outer * outer - dy * dy))
            // i stays 0 on rows above or below the inner circle, where the row is one solid
            // segment.
            val i = if (inner > 0 && abs(dy) < inner) sqrt(inner * inner - dy * dy) else 0.0
            val mapHalf = halfWidth(view.shape, view.w, view.h, py + 0.5 - (view.y + view.h / 2.0)) ?: continue
            val mapLeft = view.x + view.w / 2.0 - mapHalf
            val mapRight = view.x + view.w / 2.0 + mapHalf
            if (i <= 0.0) spanFill(mapLeft, mapRight, py, color, cx - o, cx + o)
            else {
                spanFill(mapLeft, mapRight, py, color, cx - o, cx - i)
                spanFill(mapLeft, mapRight, py, color, cx + i, cx + o)
            }
        }
    }

    private fun spanFill(mapLeft: Double, mapRight: Double, py: Int, color: Long, a: Double, b: Double) {
        // Clamps the segment to the mask before rounding, and draws nothing when the clamped
        // segment is empty.
        val x1 = max(mapLeft, a).roundToInt(); val x2 = min(mapRight, b).roundToInt()
        if (x2 > x1) Hud.rect(x1, py, x2, py + 1, color)
    }

    private fun rim(view: View, ring: Ring) {
        val r = ring.radius / view.scale
        val (cx, cy) = toScreen(view, ring.x, ring.z)
        // Skips rings whose bounding box misses the view.
        if (cx + r < view.x || cx - r > view.x + view.w || cy + r < view.y || cy - r > view.y + view.h) return
        val corner = maxOf(hypot(view.x - cx, view.y - cy), hypot(view.x + view.w - cx, view.y - cy),
            hypot(view.x - cx, view.y + view.h - cy), hypot(view.x + view.w - cx, view.y + view.h - cy))
        // If even the farthest view corner is closer to the ring center than r, the whole view
        // lies inside the ring and no outline shows.
        if (corner < r) return
        // Places about one dot per 1.2 pixels of circumference, bounded to 24..900. For example,
        // r=50 gives floor(261.8) = 261 dots.
        val steps = (floor(2 * Math.PI * r / 1.2).toInt()).coerceIn(24, 900)
        for (i in 0 until steps) {
            val a = i.toDouble() / steps * Math.PI * 2
            val px = (cx + cos(a) * r).roundToInt()
            val py = (cy + sin(a) * r).roundToInt()
            // Each dot is tested at its pixel center against the unpadded mask.
            if (inside(view, px + 0.5, py + 0.5)) Hud.rect(px, py, px + 1, py + 1, ring.color)
        }
    }

    private fun label(view: View, ring: Ring, always: Boolean) {
        val r = ring.radius / view.scale
        val w = Hud.textWidth(ring.name) * 0.75
        // A label fits when the ring's diameter is at least the 0.75-scaled text width plus 6. A
        // fitting label sits 3 pixels above the center. Any other label is placed r+9 above the
        // center, just over the ring, and only when always is true.
        val fits = r * 2 >= w + 6
        if (!fits && !always) return
        val (cx, rawY) = toScreen(view, ring.x, ring.z)
        val cy = if (fits) rawY - 3 else rawY - r - 9
        // Labels whose anchor point falls outside the mask are dropped.
        if (!inside(view, cx, cy, 0.0)) return
        // The dark translucent backing box extends 2 pixels past the text on each side.
        Hud.rect((cx - w / 2 - 2).roundToInt(), (cy - 1).roundToInt(),
            (cx + w / 2 + 2).roundToInt(), (cy + 7).roundToInt(),
            0x90100C0CL)
        // The ring color is forced to full alpha.
        Hud.textScaled(ring.name, cx - w / 2, cy, ring.color or 0xFF000000L, 0.75)
    }

    /** A point of interest in world space. Markers with a [uuid] are drawn   *
     *  with that player's face when names are shown.                          */
    class Marker(val x: Double, val z: Double, val symbol: String, val color: Long, val label: String,
        val uuid: String? = null, val waypoint: Long? = null)

    /**
     * Builds a fresh list on each call in a fixed order: home, graves, NPCs (only when full),
     * airdrops, waypoints, then clanmates. Later entries draw over earlier ones, and without a
     * player the list is empty.
     */
    private fun markers(full: Boolean): List<Marker> {
        val me = Link.player ?: return emptyList()
        val out = ArrayList<Marker>()
        me.home?.let { if (sameWorld(it.world))
            out.add(Marker(it.x, it.z, "\u2302", HOME, "Home")) }
        for (g in me.graves()) if (sameWorld(g.world)) {
            // Minutes left round up and never go negative. For example, 61 seconds left shows 2m,
            // and an expired grave shows 0m.
            val mins = ceil((g.expiresAt - System.currentTimeMillis()) / 60000.0).toInt().coerceAtLeast(0)
            // Adding 0.5 centers grave and airdrop markers on their block.
            out.add(Marker(g.x + 0.5, g.z + 0.5, "\u2620", GRAVE, "Your grave (${mins}m left)"))
        }
        if (full) for (n in me.npcs()) if (sameWorld(n.world)) {
            // Any kind other than soldier or survivor uses the NPC symbol, color and prefix, and
            // an empty name shows as (no name).
            val soldier = n.kind == "soldier"; val survivor = n.kind == "survivor"
            out.add(Marker(n.x, n.z, if (soldier) "\u272A" else "\u263A",
                if (soldier) SOLDIER else if (survivor) 0xFFFDBA74L else NPC,
                (if (soldier) "Soldier " else if (survivor) "Survivor " else "NPC ")
                    + n.name.ifEmpty { "(no name)" }))
        }
        for (a in me.airdrops()) if (sameWorld(a.world))
            out.add(Marker(a.x + 0.5, a.z + 0.5, "\u25A3", AIRDROP,
                "Airdrop (gone in ${a.minutesLeft}m)"))
        for (w in me.waypoints()) if (sameWorld(w.world))
            /**
             * The waypoint color keeps only its low 24 bits and gets full alpha, and the marker
             * carries the waypoint id.
             */
            out.add(Marker(w.x, w.z, "\u25C6", 0xFF000000L or (w.color.toLong() and 0xFFFFFFL), w.name,
                waypoint = w.id))
        for (c in me.clanmates()) if (sameWorld(c.world))
            out.add(Marker(c.x, c.z, "\u25CF", CLAN, c.name, uuid = c.uuid))
        return out
    }

    /** Draws all markers and returns the one under the mouse, if any. */
    fun drawMarkers(view: View, mouseX: Double, mouseY: Double, names: Boolean): Marker? {
        // When several markers lie within 5 pixels of the mouse, the last one in list order wins.
        var hovered: Marker? = null
        for (m in markers(names)) {
            val (rawX, rawY) = toScreen(view, m.x, m.z)
            // Markers outside the mask are pinned 4 pixels inside its edge and drawn as
            // translucent symbols with alpha 0xA0. Clanmate faces appear only when names are on
            // and the marker is not pinned.
            val (sx, sy, edge) = clampToEdge(view, rawX, rawY, 4.0)
            val ix = sx.roundToInt(); val iy = sy.roundToInt()
            if (m.uuid != null && names && !edge) {
                Hud.rect(ix - 5, iy - 5, ix + 5, iy + 5, CLAN); Hud.face(m.uuid, ix - 4, iy - 4, 8)
                // Multiplying by 0.375, half of the 0.75 text scale, centers the label under the
                // face.
                Hud.textScaled(m.label, (sx - Hud.textWidth(m.label) * 0.375).roundToInt(), iy + 6, CLAN, 0.75)
            } else symbol(m.symbol, sx, sy, if (edge) ((m.color and 0xFFFFFFL) or 0xA0000000L) else m.color)
            // Hover uses the clamped position, so pinned edge markers can be hovered too.
            if (abs(mouseX - sx) <= 5 && abs(mouseY - sy) <= 5) hovered = m
        }
        return hovered
    }

    /** Draws the local player as an arrow pointing along their facing. */
    fun drawPlayer(view: View) {
        val (sx, sy) = toScreen(view, Game.x(), Game.z())
        // The arrow is drawn only when the player is inside the mask; it is never pinned to the
        // edge.
        if (!inside(view, sx, sy)) return
        // The turn adds 180 to the yaw plus the map rotation, so the arrow turns with the map.
        // Rows 0..6 widen by one pixel every two rows, row 6 uses FRAME, and a 2x1 tip is drawn
        // above them.
        Hud.push(); try { Hud.translate(sx, sy); Hud.rotate(Game.yaw() + 180 + view.rotation)
            for (row in 0..6) { val w = row / 2 + 1
                Hud.rect(-w, row - 4, w, row - 3,
                    if (row == 6) FRAME else 0xFFFFFFFFL) }
            Hud.rect(-1, -5, 1, -4, 0xFFE5484DL) } finally { Hud.pop() }
    }

    /** Zoom text: "Nx" when zoomed in (scale below 1), "1:N" otherwise.      */
    fun zoomLabel(scale: Double) = if (scale < 1.0) "${(1 / scale).toInt()}x" else "1:${scale.toInt()}"
}
