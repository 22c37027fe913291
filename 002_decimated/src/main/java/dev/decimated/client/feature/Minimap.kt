package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.net.Link
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import net.minecraft.world.entity.LivingEntity
import org.lwjgl.glfw.GLFW

/** The corner minimap. Ctrl +/- steps its zoom through [Settings.ZOOMS]; the "map:key" event toggles the
 *  big [MapScreen]. The view math and drawing live in [MapView]. */
object Minimap : Feature() {

    private val SIZES = mapOf("small" to 64, "medium" to 96, "large" to 128)
    private val ZOOM_IN = setOf(GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD)
    private val ZOOM_OUT = setOf(GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT)

    fun isZoomIn(key: Int) = key in ZOOM_IN
    fun isZoomOut(key: Int) = key in ZOOM_OUT

    override fun key(key: Int, scancode: Int, action: Int, modifiers: Int): Boolean {
        // Key releases and presses without Ctrl are ignored. Presses and repeats both step the
        // zoom.
        if (action == GLFW.GLFW_RELEASE || (modifiers and GLFW.GLFW_MOD_CONTROL) == 0) return false
        if (!Game.inGame() || Game.screenOpen()) return false
        val zoomIn = key in ZOOM_IN
        if (!zoomIn && key !in ZOOM_OUT) return false
        val levels = Settings.ZOOMS
        // indexOf gives -1 when the saved zoom is not in ZOOMS; that case is treated as the first
        // level.
        val here = levels.indexOf(Settings.values.minimapZoom).coerceAtLeast(0)
        // Zoom in steps toward index 0 and zoom out toward the end. The index is clamped, so a
        // press at either end keeps the same level.
        val next = levels[(here + (if (zoomIn) -1 else 1)).coerceIn(0, levels.size - 1)]
        // The zoom label shows on every press, even at the limit; the save only happens on an actual change.
        zoomShownAt = System.currentTimeMillis()
        if (next == Settings.values.minimapZoom) return false
        Settings.values.minimapZoom = next
        Settings.save()
        Client.sound("minecraft:ui.button.click", 0.15f, if (zoomIn) 1.2f else 0.9f)
        // Always returns false, so the press is never reported as consumed, even after the zoom
        // changes.
        return false
    }

    // "map:key" toggles the big map while in game.
    override fun event(name: String, data: Any?) {
        if (name != "map:key" || !Game.inGame()) return
        val open = Client.mc.screen
        when {
            open is MapScreen -> open.onClose()
            open == null -> MapScreen.open()
        }
    }
    /**
     * Starts at 0, so no zoom label shows until the first zoom key.
     */
    private var zoomShownAt = 0L

    private fun drawRadar(view: MapView.View, entities: List<LivingEntity>) {
        val px = Game.x(); val py = Game.y(); val pz = Game.z()
        for (e in entities.asReversed()) {                       // earlier entries end up on top
            val (sx, sy) = MapView.toScreen(view, e.x, e.z)
            if (!MapView.inside(view, sx, sy, 1.0)) continue
            val color = when {
                Game.isPlayer(e) -> 0x60A5FA
                Game.isHostile(e) -> 0xF87171
                else -> 0xA8A29E
            }
            val r = if (Game.isPlayer(e)) 2 else 1
            val a = if (abs(e.y - py) > 6) 0x90 else 0xFF   // dim when more than 6 blocks off-level
            Hud.rect(sx.roundToInt() - r, sy.roundToInt() - r, sx.roundToInt() + r + 1, sy.roundToInt() + r + 1, (a shl 24) or color)
        }
        // Mini readout under the map: nearest hostile + distance, or a calm reassurance.
        val nearest = entities.firstOrNull { Game.isHostile(it) }
        val label = if (nearest != null)
            "§c${nearest.name.string} §f${"%.1f".format(Locale.ROOT, hypot(nearest.x - px, nearest.z - pz))}m"
        else "§848m clear"
        Hud.textScaled(label, (view.x + 3).toDouble(), (view.y + view.h - 8).toDouble(), 0xFFFFFFFF, 0.75)
    }

    override fun render(width: Int, height: Int, partialTick: Float) {
        if (!Game.inGame() || Game.hudHidden()) return
        val radar = AdminHud.radar()                              // staff radar shows the map even when it's off
        if (!Settings.values.minimap && radar == null) return
        // An unknown size name falls back to 96.
        val size = SIZES[Settings.values.minimapSize] ?: 96
        val x = width - size - 6
        // Any visible status effect moves the map down to y 54.
        val y = if (Client.mc.player?.activeEffects?.any { it.isVisible } == true) 54 else 4
        val rot = if (Settings.values.minimapNorthUp) 0.0 else 180.0 - Game.yaw()
        val shape = Settings.values.minimapShape?.takeIf { it in Settings.MINIMAP_SHAPES } ?: "square"
        // Height is size × √3/2. For example, 96 gives 83.
        val h = if (shape == "hexagon") (size * 0.8660254).roundToInt() else size   // flat-top hex is 1.155:1 wide
        val view = MapView.View(x.toDouble(), y.toDouble(), size.toDouble(), h.toDouble(), Game.x(), Game.z(), Settings.values.minimapZoom, rot, shape)
        val safe = Link.player?.safeZone
        // The frame is 2 px larger on every side and turns green while a safe zone is reported.
        MapView.fillShape(shape, x - 2.0, y - 2.0, size + 4.0, h + 4.0, if (safe != null) 0xFF15803D else 0xFF050404)
        MapView.fillShape(shape, x.toDouble(), y.toDouble(), size.toDouble(), h.toDouble(), 0xFF1C1917)
        MapView.drawGround(0, view)
        MapView.drawZones(view)
        if (radar != null) drawRadar(view, radar)   // staff radar
        MapView.drawMarkers(view, -99.0, -99.0, false)
        MapView.drawPlayer(view)
        // Top-left corner accent on the square frame, drawn after the map so nothing covers it.
        if (shape == "square") {
            Hud.rect(x - 2, y - 2, x + 5, y - 1, 0xFFE5484D)
            Hud.rect(x - 2, y - 2, x - 1, y + 5, 0xFFE5484D)
        }
        // A point 100,000 blocks toward negative Z is pulled onto the map edge 5 px in, so "N"
        // tracks the map rotation.
        val (nx, ny) = MapView.onEdge(view, view.centerX.toDouble(), (view.centerZ - 100_000).toDouble(), 5.0)
        MapView.symbol("N", nx, ny, 0xFFE7E5E4)
        // Zoom feedback for 1.5 s after a zoom key.
        if (System.currentTimeMillis() - zoomShownAt < 1500) {
            val label = MapView.zoomLabel(Settings.values.minimapZoom)
            val tw = Hud.textWidth(label)
            Hud.rect(x + size - tw - 6, y + 2, x + size - 2, y + 12, 0xC0100C0C)
            Hud.text(label, x + size - tw - 4, y + 3, 0xFFFFFFFF, false)
        }
        // The location, right under the frame.
        val coord = "${floor(Game.x()).toInt()}, ${floor(Game.z()).toInt()}"
        // textWidth × 0.375 is half the text width at 0.75 scale, which centres the text under the
        // frame.
        Hud.textScaled(coord, x + size / 2.0 - Hud.textWidth(coord) * 0.375, y + h + 4, 0xFFD6D3D1, 0.75)
        // The safe-zone name, under the coordinates.
        if (safe != null) {
            val safeText = "\u26E8 $safe"
            Hud.textScaled(safeText, x + size / 2.0 - Hud.textWidth(safeText) * 0.375, y + h + 11, 0xFF4ADE80, 0.75)
        }
    }

}
