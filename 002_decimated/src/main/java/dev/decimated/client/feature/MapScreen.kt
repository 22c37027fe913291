/*
 * Shows a full-screen world map where the player can pan, zoom, and add or delete waypoints. Each
 * draw builds a MapView.View from centerX, centerZ and the shared scale and stores it in view. The
 * mouse handlers convert screen points to world coordinates against that stored view, so clicks
 * and scrolls before the first draw return false. A right-click opens an Editor, which keys and
 * clicks over its panel then go to. save sends waypoint:add through Link and closes the editor
 * only on an ok reply; delete sends waypoint:remove.
 */
package dev.decimated.client.feature

import dev.decimated.client.Client
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.Look
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import dev.decimated.client.screen.DecimatedScreen

import net.minecraft.client.gui.components.EditBox
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.level.levelgen.Heightmap

import kotlin.math.roundToInt

/**
 * The full-screen map (M): terrain, home, graves, waypoints, airdrops, clan mates and zones.
 * Drag to pan, scroll/+/- to zoom, space centres back on you, and right-click the map to drop
 * a waypoint (or right-click a waypoint to delete it).
 */
class MapScreen : DecimatedScreen("map") {

  /**
   * Non-null while the waypoint panel is open; it routes Enter and Escape to the panel and hides
   * marker tooltips.
   */
  private var editor: Editor? = null
  private var nameBox: EditBox? = null
  /**
   * Set by drawEditor each frame, so the click and drag hit-tests use the panel position from the
   * last drawn frame.
   */
  private var panelX = 0
  private var panelY = 0
  /**
   * Marker under the pointer, as returned by MapView.drawMarkers in the last draw; click uses it
   * to choose between inspecting a waypoint and dropping a new one.
   */
  private var hoveredMarker: MapView.Marker? = null

  /** What the waypoint editor is dropping. `existing` means plain inspection (delete only). */
  private class Editor(val x: Double, val y: Double, val z: Double, val existing: MapView.Marker?) {
    /**
     * openEditor overwrites this straight after construction.
     */
    var color = MapView.WAYPOINT_COLORS[0]
    var error: String? = null
    /**
     * True from sending waypoint:add until a failed reply; it blocks a second send and relabels
     * the button.
     */
    var saving = false
  }

  /** Where the view is looking. Starts on you and sticks until you drag or scroll. */
  private var centerX = Game.x()
  private var centerZ = Game.z()
  /**
   * While true, draw copies the player's position into the centre every frame; a drag or scroll
   * clears it and space sets it again.
   */
  private var follow = true
  private var view: MapView.View? = null

  /**
   * y comes from the MOTION_BLOCKING heightmap when the chunk at that column is loaded, otherwise
   * from the player's own height.
   */
  private fun openEditor(x: Double, z: Double, existing: MapView.Marker?) {
    // Clearing first removes any earlier name box so two never stack on screen.
    closeEditor()
    val level = Client.mc.level
    val pos = BlockPos.containing(x, 0.0, z)
    val y = if (level != null && level.hasChunkAt(pos)) {
      level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.x, pos.z).toDouble()
    } else Game.y()

    // Example: with five colours and seven saved waypoints the index is 7 % 5 = 2; with no linked
    // player it is 0.
    editor = Editor(x, y, z, existing).also {
      // Cycle through the colours, each new waypoint taking the next one.
      it.color = MapView.WAYPOINT_COLORS[Link.player?.waypoints()?.size?.rem(MapView.WAYPOINT_COLORS.size) ?: 0]
    }
    // Only new waypoints get a name box; an existing marker shows its label and Delete.
    if (existing == null) {
      nameBox = addRenderableWidget(EditBox(font, 0, 0, 148, 16, Component.literal("Name")).apply {
        setMaxLength(32)
        setHint(Component.literal("Name"))
      })
      setInitialFocus(nameBox!!)
    }
    Client.sound("minecraft:ui.button.click", 0.2f, 1.1f)
  }

  private fun closeEditor() {
    nameBox?.let { removeWidget(it) }
    nameBox = null
    editor = null
  }

  private fun save() {
    val e = editor ?: return
    // Stops repeated Enter presses from sending again while a request is pending.
    if (e.saving) return
    val world = Link.player?.world
    // Fails locally, without sending anything, when Link is not ONLINE or no world name is known.
    if (Link.state != Link.State.ONLINE || world == null) {
      e.error = "Not linked to the server yet"; return
    }
    e.saving = true
    e.error = null
    Link.send("waypoint:add", mapOf(
        "name" to (nameBox?.value ?: ""),
        "world" to world,
        "x" to e.x, "y" to e.y, "z" to e.z,
        "color" to e.color,
    )) { data ->
      val o = data?.asJsonObject
      if (o?.get("ok")?.asBoolean == true) {
        // The identity check leaves a newer editor open if the user closed or reopened the panel
        // before the reply arrived.
        if (editor === e) closeEditor()
        Client.sound("minecraft:entity.experience_orb.pickup", 0.3f, 1.4f)
      } else {
        // Clearing saving allows a retry; a missing or non-ok reply without an error text falls
        // back to a generic message.
        e.saving = false
        e.error = o?.get("error")?.asString ?: "Couldn't save it"
      }
    }
  }

  private fun delete() {
    val marker = editor?.existing ?: return
    val id = marker.waypoint ?: return   // markers without a waypoint id can't be removed
    // Sent without a callback, and the editor closes straight away whatever the outcome.
    Link.send("waypoint:remove", mapOf("id" to id))
    Client.sound("minecraft:ui.button.click", 0.25f, 0.8f)
    closeEditor()
  }

  override fun pressed(button: Look.Button) {
    val e = editor
    when {
      button.id == "here" -> openEditor(Game.x(), Game.z(), null)
      button.id == "save" -> save()
      button.id == "delete" -> delete()
      button.id == "cancel" -> closeEditor()
      // Swatch ids carry the colour value after the prefix, e.g. "color:255" sets 255; the id is
      // ignored when no editor is open.
      button.id.startsWith("color:") && e != null -> e.color = button.id.removePrefix("color:").toInt()
    }
  }

  /**
   * Right-click on the map opens the waypoint editor. Right-clicks that land on the open
   * panel are swallowed whole.
   */
  override fun click(x: Double, y: Double, mouse: Int): Boolean {
    // Buttons handled by the base class take priority over map clicks.
    if (super.click(x, y, mouse)) return true
    val v = view ?: return false
    if (mouse != 1 || !MapView.inside(v, x, y)) return false

    // Uses panelX and panelY from the last frame.
    if (editor != null && x >= panelX && x < panelX + PANEL_W && y >= panelY && y < panelY + panelH()) return true

    val marker = hoveredMarker
    if (marker != null && marker.waypoint != null) {
      openEditor(marker.x, marker.z, marker)
    } else {
      // Offset from the map's centre pixel times blocks per pixel: with centre X 100 and scale 2,
      // a click 10 px right of centre gives X 120.
      openEditor(
          v.centerX + (x - v.x - v.w / 2) * v.scale,
          v.centerZ + (y - v.y - v.h / 2) * v.scale,
          null,
      )
    }
    return true
  }

  /** Left-drag pans the map, except over the open editor panel. */
  override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
    if (button != 0) return false
    if (editor != null && mouseX >= panelX && mouseX < panelX + PANEL_W &&
          mouseY >= panelY && mouseY < panelY + panelH()) return true
    follow = false
    // Subtracting makes the terrain follow the pointer: dragging 10 px right at scale 2 lowers
    // centerX by 20.
    centerX -= dragX * scale
    centerZ -= dragY * scale
    return true
  }

  override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
    val v = view ?: return false
    // Zoom towards the pointer — the spot under your cursor stays under your cursor.
    val ax = v.centerX + (mouseX - v.x - v.w / 2) * scale
    val az = v.centerZ + (mouseY - v.y - v.h / 2) * scale
    // Halving scale zooms in, and the result is clamped to 0.125–16 blocks per pixel.
    val next = (if (scrollY > 0) scale / 2 else scale * 2).coerceIn(0.125, 16.0)
    // At a limit nothing changes, but the scroll is still consumed.
    if (next == scale) return true
    scale = next
    follow = false
    // Keeps the anchor fixed: pointer 40 px right of centre, centre 0, scale 1 gives ax 40;
    // zooming in to 0.5 moves the centre to 40 − 20 = 20, and 20 + 40 × 0.5 = 40 again.
    centerX = ax - (mouseX - v.x - v.w / 2) * scale
    centerZ = az - (mouseY - v.y - v.h / 2) * scale
    return true
  }

  /**
   * These heights match the two layouts drawEditor produces: the inspection card and the
   * new-waypoint form.
   */
  private fun panelH() = if (editor?.existing != null) 58 else 84

  override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
    val e = editor
    if (e != null) {
      when (keyCode) {
        257, 335 -> if (e.existing == null) save()   // enter
        256 -> closeEditor()                          // escape closes the editor, not the map
        else -> super.keyPressed(keyCode, scanCode, modifiers)
      }
      // Every key is consumed while the editor is open, so M and space do nothing then.
      return true
    }
    when {
      // Key zoom keeps the current centre instead of zooming towards the pointer, and leaves
      // follow unchanged.
      Minimap.isZoomIn(keyCode) || Minimap.isZoomOut(keyCode) -> zoom(Minimap.isZoomIn(keyCode))
      keyCode == 77 -> onClose()                  // M: close
      keyCode == 32 -> follow = true              // space: back to you
      else -> return super.keyPressed(keyCode, scanCode, modifiers)
    }
    return true
  }

  /**
   * Returns false, with no sound, at either limit; keyPressed ignores the result.
   */
  private fun zoom(zoomIn: Boolean): Boolean {
    val next = (if (zoomIn) scale / 2 else scale * 2).coerceIn(0.125, 16.0)
    if (next == scale) return false
    scale = next
    Client.sound("minecraft:ui.button.click", 0.15f, if (zoomIn) 1.2f else 0.9f)
    return true
  }

  override fun draw(width: Int, height: Int, mouseX: Int, mouseY: Int, partialTick: Float) {
    // Re-centres before the view is built, so this frame already tracks the player.
    if (follow) { centerX = Game.x(); centerZ = Game.z() }

    Hud.rect(0, 0, width, height, 0xE00A0808L)

    // Leaves 12 px margins at the sides, 28 px at the top for the header and 24 px at the bottom
    // for the footer.
    val v = MapView.View(12.0, 28.0, (width - 24).toDouble(), (height - 52).toDouble(), centerX, centerZ, scale)
    // Stored for the mouse handlers, which run between frames.
    view = v
    Hud.rect(v.x - 2, v.y - 2, v.x + v.w + 2, v.y + v.h + 2, 0xFF050404L)
    Hud.rect(v.x, v.y, v.x + v.w, v.y + v.h, 0xFF141211L)
    Hud.map(1, v.x, v.y, v.w, v.h, v.centerX, v.centerZ, v.scale)
    MapView.drawZones(v, names = true)
    hoveredMarker = MapView.drawMarkers(v, mouseX.toDouble(), mouseY.toDouble(), names = true)
    MapView.drawPlayer(v)

    // Only offered once linked.
    if (Link.player != null) {
      button(Look.Button("here", "+ Waypoint here", 120, 6, 96, 16), mouseX, mouseY)
    }

    Look.bigText("MAP", 12, 8, 0xFFD6D3D1L, 1.5)
    Hud.rect(12, 21, 40, 22, 0xFFE5484DL)

    // Example: scale 0.25 reads "4x" and scale 4 reads "1:4".
    val zoomLabel = if (scale <= 1.0) "${(1 / scale).toInt()}x" else "1:${scale.toInt()}"
    Hud.textRight("§7You: §f${kotlin.math.floor(Game.x()).toInt()}, ${kotlin.math.floor(Game.z()).toInt()} " +
        "§8· §7facing §f${World.facing(Game.yaw())} §8· §7zoom §f$zoomLabel",
        width - 12, 10, 0xFFFFFFFFL, false)

    var footer = "§7Drag to move · Scroll or +/- to zoom · Right-click: waypoint · Space: back to you · M: close"
    if (MapView.inside(v, mouseX.toDouble(), mouseY.toDouble())) {
      // Same conversion as click, floored to whole blocks.
      val wx = kotlin.math.floor(v.centerX + (mouseX - v.x - v.w / 2) * v.scale).toInt()
      val wz = kotlin.math.floor(v.centerZ + (mouseY - v.y - v.h / 2) * v.scale).toInt()
      footer = "§f$wx, $wz  §8|  $footer"
    }
    Hud.text(footer, 12, height - 18, 0xFF8F8A86L, false)

    val player = Link.player
    Hud.textRight("§e⌂ §7Home  §f☠ §7Grave  §f◆ §7Waypoint  §6▣ §7Airdrop  §b● §7Clan  §a○ §7Safe zone  §e○ §7Area" +
        if (player?.admin == true) "  §a✪ §7Soldier  §d☺ §7NPC" else "",
        width - 12, height - 18, 0xFF8F8A86L, false)

    // Drawn after the markers so the panel covers them.
    drawEditor(v, mouseX, mouseY)

    if (hoveredMarker != null && editor == null) {
      val m = hoveredMarker!!
      // Horizontal distance only; height is ignored.
      val away = kotlin.math.hypot(m.x - Game.x(), m.z - Game.z()).roundToInt()
      val hint = if (m.waypoint != null) "\n§8Right-click to delete" else ""
      Hud.tooltip("${m.label}\n§7${kotlin.math.floor(m.x).toInt()}, ${kotlin.math.floor(m.z).toInt()} · ${away}m away$hint",
          mouseX, mouseY)
    }

    if (Link.player == null) {
      val note = "Home, graves, waypoints and clan mates show once you're linked to the server"
      Hud.rect(v.x + 4, v.y + 4, v.x + 12 + Hud.textWidth(note), v.y + 16, 0xC0080606L)
      Hud.text(note, v.x + 8, v.y + 6, 0xFF8F8A86L, false)
    }
  }

  /** Drawn over the map — a marker dropped, or a waypoint's detail card. */
  private fun drawEditor(v: MapView.View, mouseX: Int, mouseY: Int) {
    val e = editor ?: return
    val (sx, sy) = MapView.toScreen(v, e.x, e.z)
    val h = panelH()
    // Sit just right of the spot, clamped inside the map.
    panelX = (sx + 10).roundToInt().coerceIn(v.x.toInt() + 4, (v.x + v.w).toInt() - PANEL_W - 4)
    panelY = (sy - h / 2).roundToInt().coerceIn(v.y.toInt() + 4, (v.y + v.h).toInt() - h - 4)

    // The stored colour gets full opacity before drawing, and the symbol is skipped when the spot
    // is off the map.
    if (MapView.inside(v, sx, sy)) MapView.symbol("◆", sx, sy, 0xFF000000L or e.color.toLong())

    Look.card(panelX, panelY, PANEL_W, h)
    val x = panelX + 8
    var y = panelY + 7

    val existing = e.existing
    if (existing != null) {
      Hud.text(existing.label, x, y, 0xFFFFFFFFL, false); y += 11
      Hud.text("§7${kotlin.math.floor(e.x).toInt()}, ${kotlin.math.floor(e.z).toInt()}", x, y, 0xFF8F8A86L, false); y += 14
      button(Look.Button("delete", "Delete", x, y, 72, 18, primary = true), mouseX, mouseY)
      button(Look.Button("cancel", "Close", x + 76, y, 72, 18), mouseX, mouseY)
      return
    }

    Hud.text("New waypoint §8${kotlin.math.floor(e.x).toInt()}, ${kotlin.math.floor(e.z).toInt()}", x, y, 0xFFD6D3D1L, false); y += 11
    // Repositioned every frame so the box follows the panel as the map moves.
    nameBox?.apply { setX(x); setY(y) }
    y += 20

    MapView.WAYPOINT_COLORS.forEachIndexed { i, color ->
      val cx = x + i * 19
      if (color == e.color) Hud.rect(cx - 1, y - 1, cx + 16, y + 11, 0xFFFFFFFFL)
      Hud.rect(cx, y, cx + 15, y + 10, 0xFF000000L or color.toLong())
      // Swatches are appended straight to buttons so that pressed receives their color: ids.
      buttons += Look.Button("color:$color", "", cx, y, 15, 10)
    }
    y += 15

    // While an error is shown, the Save button is not drawn; Enter still calls save.
    if (e.error != null) Hud.textScaled("§c${e.error}", x, y - 2, 0xFFFFFFFFL, 0.75)
    else button(Look.Button("save", if (e.saving) "Saving..." else "Save", x, y, 72, 18, primary = true), mouseX, mouseY)
    button(Look.Button("cancel", "Cancel", x + 76, y, 72, 18), mouseX, mouseY)
  }

  /**
   * Because scale lives here, each new MapScreen reopens at the last zoom, while the centre resets
   * to the player.
   */
  companion object {
    /** Kept between opens. */
    private var scale = 1.0
    private const val PANEL_W = 164

    /**
     * Each open builds a fresh screen, so the editor, follow and hover state start empty.
     */
    fun open() = Client.mc.setScreen(MapScreen())
  }
}
