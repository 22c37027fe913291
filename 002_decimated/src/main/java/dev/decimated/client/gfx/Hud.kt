package dev.decimated.client.gfx

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.math.Axis
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.PlayerFaceRenderer
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.resources.PlayerSkin
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * Frame drawing API: a wrapper over the `GuiGraphics` of the frame being drawn.
 *
 * `graphics` is the `GuiGraphics` for the frame currently being drawn and is only non-null
 * inside [drawing]. Every draw below no-ops outside that window.
 *
 * The operations delegate to the vanilla [Font]/[GuiGraphics]; stateful ones (`tint`,
 * `push`, …) act on the current graphics' pose/color stacks.
 */
object Hud {
    var graphics: GuiGraphics? = null
        private set

    /**
     * The font is looked up on each use rather than held, so textWidth, lineHeight and
     * wrappedHeight also work outside drawing.
     */
    private val font: Font get() = Minecraft.getInstance().font

    /** Draws through [g] for the duration of [block] (the wrapper over the frame). */
    inline fun drawing(g: GuiGraphics, block: () -> Unit) {
        // The outer graphics is saved so a nested drawing call hands it back when the inner block
        // finishes, instead of leaving graphics null mid-frame.
        val prev = graphics
        begin(g)
        // The finally block restores the outer graphics and the colour even when the block throws,
        // so a failed draw can't leave graphics pointing at a finished frame.
        try { block() } finally { end(prev) }
    }

    @PublishedApi
    internal fun begin(g: GuiGraphics) { graphics = g }

    @PublishedApi
    internal fun end(prev: GuiGraphics?) {
        // The colour is reset on the graphics being left, before the outer one is reinstated. When
        // nested calls share one GuiGraphics, this also clears any tint the outer block set.
        graphics?.setColor(1f, 1f, 1f, 1f) // restore opaque so no `tint(...)` leaks out
        graphics = prev
    }

    // ── Scalar coercion ───────────────────────────────────────────────────
    //
    // Parameters are taken as `Number` so a caller may pass a float, an int, or a hex `Long`
    // color; they are converted here.

    /** A color as a 32-bit `0xAARRGGBB` int (low 32 bits of the [Long]). */
    private fun toColor(c: Number): Int = c.toLong().toInt()

    /** A coordinate/size as an int (truncates a float). */
    private fun toInt(v: Number): Int = v.toDouble().toInt()

    // ── Vanilla layer visibility ──────────────────────────────────────────
    //
    // The vanilla HUD layers that are suppressed. The keys are the layer's id form
    // (`"minecraft:hotbar"`); membership is the per-layer flag.
    private val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Bare-name shorthand for a vanilla layer: a name without a namespace is `minecraft:`. */
    private fun layerId(name: String): String = if (':' in name) name else "minecraft:$name"

    /** Suppress the vanilla [name] layer (`"hotbar"` or a full `"minecraft:hotbar"` id). */
    fun hideVanilla(name: String) { hidden += layerId(name) }

    /** Restore a vanilla layer previously [hideVanilla]-ed. */
    fun showVanilla(name: String) { hidden -= layerId(name) }

    /**
     * Whether the vanilla layer with id [name] (the full `"minecraft:hotbar"` form) is currently
     * suppressed. The common empty case short-circuits before any lookup.
     */
    @JvmStatic
    fun isHidden(name: String): Boolean = hidden.isNotEmpty() && name in hidden

    /** Whether the typed vanilla layer [layer] is currently suppressed. */
    fun isHidden(layer: ResourceLocation): Boolean = hidden.isNotEmpty() && layer.toString() in hidden

    // ── Measure ───────────────────────────────────────────────────────────

    /** GUI-scaled width of the frame (or of the window when no frame is being drawn). */
    fun width(): Int = graphics?.guiWidth() ?: Minecraft.getInstance().window.guiScaledWidth

    /** GUI-scaled height of the frame (or of the window when no frame is being drawn). */
    fun height(): Int = graphics?.guiHeight() ?: Minecraft.getInstance().window.guiScaledHeight

    /** Pixel width of [text] in the frame's font. */
    fun textWidth(text: String): Int = font.width(text)

    /** Height of one line of the frame's font, in pixels. */
    fun lineHeight(): Int = font.lineHeight

    // ── Text ──────────────────────────────────────────────────────────────

    /** Draws [text] with its top-left corner at ([x], [y]) in [color] (`0xAARRGGBB`). */
    @JvmOverloads
    fun text(text: String, x: Number, y: Number, color: Number = 0xFFFFFFFFL, shadow: Boolean = true) {
        graphics?.drawString(font, text, toInt(x), toInt(y), toColor(color), shadow)
    }

    /** Draws [text] horizontally centred on [x], top edge at [y]. */
    @JvmOverloads
    fun textCentered(text: String, x: Number, y: Number, color: Number = 0xFFFFFFFFL, shadow: Boolean = true) {
        // This uses integer division, so an odd width sits half a pixel left of centre. For
        // example, width 15 shifts the text by 7.
        graphics?.drawString(font, text, toInt(x) - font.width(text) / 2, toInt(y), toColor(color), shadow)
    }

    /** Draws [text] right-aligned against [x], top edge at [y]. */
    @JvmOverloads
    fun textRight(text: String, x: Number, y: Number, color: Number = 0xFFFFFFFFL, shadow: Boolean = true) {
        graphics?.drawString(font, text, toInt(x) - font.width(text), toInt(y), toColor(color), shadow)
    }

    /**
     * Draws [text] at `([x], [y])` scaled by [scale] about that origin — `1` is the default
     * size, `2` double.
     */
    @JvmOverloads
    fun textScaled(text: String, x: Number, y: Number, color: Number, scale: Number, shadow: Boolean = true) {
        val g = graphics ?: return
        g.pose().pushPose()
        // The translation keeps fractional x and y as doubles, unlike text(), which truncates.
        // Drawing at 0,0 afterwards makes the scale act about that point.
        g.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        g.pose().scale(scale.toFloat(), scale.toFloat(), 1f)
        g.drawString(font, text, 0, 0, toColor(color), shadow)
        // This pop pairs with the push above, so the scale and translation don't carry into later
        // draws.
        g.pose().popPose()
    }

    // ── Shapes ────────────────────────────────────────────────────────────

    /** Fills the axis-aligned rect `(x1,y1)`–`(x2,y2)` with [color] (`0xAARRGGBB`). */
    fun rect(x1: Number, y1: Number, x2: Number, y2: Number, color: Number) {
        graphics?.fill(toInt(x1), toInt(y1), toInt(x2), toInt(y2), toColor(color))
    }

    /** Fills a box at ([x], [y]) of [width] × [height] with [color] (`0xAARRGGBB`). */
    fun box(x: Number, y: Number, width: Number, height: Number, color: Number) {
        // Position and size are truncated separately. For example, x 1.5 with width 2.5 fills
        // 1..3, not 1..4.
        graphics?.fill(toInt(x), toInt(y), toInt(x) + toInt(width), toInt(y) + toInt(height), toColor(color))
    }

    /** Fills the rect `(x1,y1)`–`(x2,y2)` with a vertical [top]→[bottom] gradient. */
    fun gradient(x1: Number, y1: Number, x2: Number, y2: Number, top: Number, bottom: Number) {
        graphics?.fillGradient(toInt(x1), toInt(y1), toInt(x2), toInt(y2), toColor(top), toColor(bottom))
    }

    /**
     * Fills the rect `(x1,y1)`–`(x2,y2)` with a horizontal [left]→[right] gradient, built from
     * one pixel-wide fill per column (`fillGradient` only runs top→bottom).
     */
    fun gradientH(x1: Number, y1: Number, x2: Number, y2: Number, left: Number, right: Number) {
        val g = graphics ?: return
        // A zero or reversed width still yields one column at x1.
        val steps = (toInt(x2) - toInt(x1)).coerceAtLeast(1)
        val l = toColor(left)
        val r = toColor(right)
        for (i in 0 until steps) {
            // t runs from 0 up to but not including 1. For example, 4 columns get t = 0, 0.25, 0.5
            // and 0.75.
            val t = i.toFloat() / steps
            g.fill(toInt(x1) + i, toInt(y1), toInt(x1) + i + 1, toInt(y2), lerpColor(l, r, t))
        }
    }

    /**
     * A filled progress bar: the [background] track spans [width]×[height] at ([x],[y]) and the
     * [fill] portion covers [fraction] (clamped to 0..1) of its width.
     */
    fun bar(x: Number, y: Number, width: Number, height: Number, fraction: Number, fill: Number, background: Number) {
        val g = graphics ?: return
        val f = fraction.toDouble().coerceIn(0.0, 1.0)
        // Edges are summed as doubles and only then truncated. For example, x 0.5 with width 10.6
        // ends at 11, not 10.
        g.fill(toInt(x), toInt(y), (x.toDouble() + width.toDouble()).toInt(), (y.toDouble() + height.toDouble()).toInt(), toColor(background))
        // The fill is drawn after the track so it lies on top. Because the fraction is clamped, it
        // never extends past the track or runs backwards.
        g.fill(toInt(x), toInt(y), (x.toDouble() + width.toDouble() * f).toInt(), (y.toDouble() + height.toDouble()).toInt(), toColor(fill))
    }

    /** Draws a 1px outline of the box at ([x],[y]) of [width] × [height] in [color]. */
    fun outline(x: Number, y: Number, width: Number, height: Number, color: Number) {
        graphics?.renderOutline(toInt(x), toInt(y), toInt(width), toInt(height), toColor(color))
    }

    // ── Word-wrapped text ─────────────────────────────────────────────────

    /**
     * Draws [text] wrapped to fit [width] pixels with the block's top edge at ([x], [y]) in
     * [color], and yields how many pixels tall it is (`lines × lineHeight`) — so a caller stacks
     * the next block as `y + drawn`.
     */
    fun wrappedText(text: String, x: Number, y: Number, width: Number, color: Number): Int {
        // Lines are split even without a frame, so the returned height is valid whether or not
        // anything was drawn. The wrap width is kept at least 1 pixel.
        val lines = font.split(Component.literal(text), kotlin.math.max(1, toInt(width)))
        val g = graphics
        if (g != null) {
            var lineY = toInt(y)
            for (line in lines) {
                g.drawString(font, line, toInt(x), lineY, toColor(color), true)
                lineY += font.lineHeight
            }
        }
        // For example, 3 lines at a lineHeight of 9 give 27.
        return lines.size * font.lineHeight
    }

    /** The pixel height [text] would occupy wrapped to [width], without drawing. */
    fun wrappedHeight(text: String, width: Number): Int =
        font.split(Component.literal(text), kotlin.math.max(1, toInt(width))).size * font.lineHeight

    /**
     * Draws [text] as a tooltip near ([x], [y]). Newline-separated text becomes multiple lines.
     * The lines go to the graphics' own tooltip renderer, which positions the box.
     */
    fun tooltip(text: String, x: Number, y: Number) {
        val g = graphics ?: return
        // Splitting on newlines means empty text still yields one empty line, and a trailing
        // newline adds an empty last line.
        val lines = text.split("\n").map { Component.literal(it) }
        g.renderComponentTooltip(font, lines, toInt(x), toInt(y))
    }

    // ── Textures / sprites ────────────────────────────────────────────────

    /**
     * Draws the texture [id] at ([x],[y]) of size [width]×[height], starting at ([u],[v]) in a
     * texture of [textureWidth]×[textureHeight]. Use [hasTexture] to show a fallback when a
     * resource is missing.
     */
    fun texture(id: String, x: Number, y: Number, u: Number, v: Number, width: Number, height: Number, textureWidth: Number, textureHeight: Number) {
        // ResourceLocation.parse throws on an id it can't parse, so a malformed id fails here
        // rather than no-opping.
        graphics?.blit(ResourceLocation.parse(id), toInt(x), toInt(y), u.toFloat(), v.toFloat(), toInt(width), toInt(height), toInt(textureWidth), toInt(textureHeight))
    }

    /**
     * Blits a region of the texture [id] at ([x],[y]) scaled to [width]×[height]. Blending is
     * enabled around the blit so transparency composites over what is already on screen.
     * An empty [id] no-ops.
     *
     * @param u/[v] the source region's top-left within the texture (pixels).
     * @param regionWidth/[regionHeight] the source region's size (pixels).
     * @param textureWidth/[textureHeight] the texture's full size (pixels).
     */
    fun textureRegion(
        id: String, x: Number, y: Number, width: Number, height: Number,
        u: Number, v: Number, regionWidth: Number, regionHeight: Number,
        textureWidth: Number, textureHeight: Number,
    ) {
        val g = graphics ?: return
        // The empty-id check runs before parse, so "" never reaches ResourceLocation.parse.
        if (id.isEmpty()) return
        RenderSystem.enableBlend()
        g.blit(
            ResourceLocation.parse(id), toInt(x), toInt(y), toInt(width), toInt(height),
            u.toFloat(), v.toFloat(), toInt(regionWidth), toInt(regionHeight),
            toInt(textureWidth), toInt(textureHeight),
        )
        // Blending is left disabled afterwards, whatever its state was before the call.
        RenderSystem.disableBlend()
    }

    // Cache of texture-id -> (exists, checkedAt ms), so a per-frame existence check is usually
    // a map lookup instead of a ResourceManager query. Entries expire after three seconds.
    private val textureKnown = ConcurrentHashMap<String, Pair<Boolean, Long>>()

    /** Whether the texture [id] resolves to a loaded resource, so a caller can fall back to a
     *  placeholder. Results are cached for a few seconds. */
    fun hasTexture(id: String): Boolean {
        val now = System.currentTimeMillis()
        val cached = textureKnown[id]
        // Negative results are cached too, so a texture that appears later is seen within 3
        // seconds.
        if (cached != null && now - cached.second < 3_000) return cached.first
        // A parse failure counts as missing and is cached like any other miss.
        val found = try {
            Minecraft.getInstance().resourceManager.getResource(ResourceLocation.parse(id)).isPresent
        } catch (_: Exception) { false }
        // Concurrent callers may both query the resource manager. The last write wins, and both
        // writes are equivalent.
        textureKnown[id] = found to now
        return found
    }

    /** Draws a GUI sprite (from the GUI atlas) at ([x],[y]) scaled to [width]×[height]. */
    fun sprite(id: String, x: Number, y: Number, width: Number, height: Number) {
        val g = graphics ?: return
        // Blending on so alpha-keyed sprites draw their transparent pixels as transparent.
        RenderSystem.enableBlend()
        // Same bare-name rule as layerId: an id without a namespace gets minecraft:.
        g.blitSprite(ResourceLocation.parse(if (':' in id) id else "minecraft:$id"), toInt(x), toInt(y), toInt(width), toInt(height))
        RenderSystem.disableBlend()
    }

    /** Draws a status-effect icon by its short id (`"speed"`) at ([x],[y]) at [size]. */
    fun effect(id: String, x: Number, y: Number, size: Number) {
        val g = graphics ?: return
        // An unregistered effect id yields an empty holder, which is turned into null and ends the
        // draw.
        val holder = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(if (':' in id) id else "minecraft:$id")).orElse(null) ?: return
        val sprite = Minecraft.getInstance().mobEffectTextures.get(holder)
        g.blit(toInt(x), toInt(y), 0, toInt(size), toInt(size), sprite)
    }

    // ── Items (held only as an id; an absent id resolves to air) ─────────

    private fun itemOf(id: String): Item =
        BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))

    /** Renders an item by id (`"minecraft:diamond_sword"`) at ([x],[y]). */
    fun item(id: String, x: Number, y: Number) {
        // The stack is built fresh from the id each call, with a count of one.
        graphics?.renderItem(ItemStack(itemOf(id)), toInt(x), toInt(y))
    }

    /**
     * Renders an inventory [stack] at ([x],[y]), plus its stack-count/durability decorations
     * when [decorations] is set. An empty stack draws nothing.
     */
    @JvmOverloads
    fun stack(stack: ItemStack, x: Number, y: Number, decorations: Boolean = true) {
        val g = graphics ?: return
        // The empty check skips both the item and its decorations.
        if (stack.isEmpty) return
        g.renderItem(stack, toInt(x), toInt(y))
        if (decorations) g.renderItemDecorations(font, stack, toInt(x), toInt(y))
    }

    /** [count] copies of an item by id at ([x],[y]). */
    fun itemCount(id: String, x: Number, y: Number, count: Number) {
        // At least one item, as an int.
        stack(ItemStack(itemOf(id), kotlin.math.max(1, toInt(count))), x, y)
    }

    /**
     * Renders the local player's stack in inventory [slot] at ([x],[y]), with decorations.
     * No player or an out-of-range slot draws nothing.
     */
    fun slot(slot: Number, x: Number, y: Number) {
        val player = Minecraft.getInstance().player ?: return
        val index = toInt(slot)
        // Indices outside 0 until containerSize, including negative ones, never reach getItem.
        if (index in 0 until player.inventory.containerSize) stack(player.inventory.getItem(index), x, y)
    }

    // ── Player skins ──────────────────────────────────────────────────────
    //
    // [uuid] is a player's profile uuid; null/empty (or the local player's own uuid) is the
    // local player. A uuid the client can't resolve draws nothing for face/skin.

    /** The resolved skin behind [uuid] — the local player's for an empty [uuid] or the local
     *  player's uuid, else the player-info entry's, or null for a uuid the client can't
     *  resolve. */
    fun skinOf(uuid: String?): PlayerSkin? {
        val mc = Minecraft.getInstance()
        // The comparison ignores case, so an upper-case form of the local uuid still resolves to
        // the local player.
        if (uuid.isNullOrEmpty() || uuid.equals(mc.user.profileId.toString(), ignoreCase = true)) {
            return mc.skinManager.getInsecureSkin(mc.gameProfile)
        }
        // Without a connection, only the local player can be resolved; any other uuid gives null.
        val connection = mc.connection ?: return null
        return try {
            // getPlayerInfo gives null for a uuid not in the client's player list, which face and
            // skin treat as unresolvable.
            connection.getPlayerInfo(UUID.fromString(uuid))?.skin
        } catch (_: IllegalArgumentException) {
            // UUID.fromString throws IllegalArgumentException for malformed input, which is mapped
            // to null here.
            null // not a uuid string
        }
    }

    /** The face of the player behind [uuid] at [size]×[size] px with its top-left at
     *  ([x],[y]). No-op for a uuid the client can't resolve (see [skinOf]). */
    fun face(uuid: String?, x: Number, y: Number, size: Number) {
        val g = graphics ?: return
        val skin = skinOf(uuid) ?: return
        // The size is truncated to an int, so the face is always whole pixels square.
        net.minecraft.client.gui.components.PlayerFaceRenderer.draw(g, skin, toInt(x), toInt(y), toInt(size))
    }

    /** The resource-location id of the skin texture of [uuid] (same resolution as [face]),
     *  or "" for a uuid that can't be resolved. */
    fun skin(uuid: String?): String = skinOf(uuid)?.texture()?.toString() ?: ""

    /** Whether the player behind [uuid] uses the SLIM model. */
    fun slimSkin(uuid: String?): Boolean = skinOf(uuid)?.model() == PlayerSkin.Model.SLIM

    /** A 3D render of the local player model into ([x1],[y1])–([x2],[y2]), scaled by [size],
     *  following the look point ([lookX],[lookY]) as the inventory screen does. */
    fun player(x1: Number, y1: Number, x2: Number, y2: Number, size: Number, lookX: Number, lookY: Number) {
        val g = graphics ?: return
        // Without a local player (for example, before joining a world), nothing is drawn.
        val player = Minecraft.getInstance().player ?: return
        net.minecraft.client.gui.screens.inventory.InventoryScreen.renderEntityInInventoryFollowsMouse(
            g, toInt(x1), toInt(y1), toInt(x2), toInt(y2), toInt(size), 0.0625f, lookX.toFloat(), lookY.toFloat(), player,
        )
    }

    /** A posed figure drawn by [MenuPlayer] at ([x],[y]) scaled by [size], turned by
     *  [bodyYaw]/[headYaw]/[headPitch], in [pose], for [who], in [color]. */
    @JvmOverloads
    fun figure(x: Number, y: Number, size: Number,
               bodyYaw: Number, headYaw: Number, headPitch: Number, pose: String = "stand", who: String = "", color: Number = 0xFFFFFFFFL,
    ) {
        val g = graphics ?: return
        // The colour is handed over already packed to an int by toColor.
        MenuPlayer.draw(g, x.toDouble(), y.toDouble(), size.toDouble(),
            bodyYaw.toDouble(), headYaw.toDouble(), headPitch.toDouble(), pose, who, toColor(color))
    }

    /**
     * Draws the map in inventory [slot] at ([x],[y]) of [width]×[height], centered on
     * ([centerX],[centerZ]) world coords at [blocksPerPixel] blocks per GUI pixel.
     */
    fun map(slot: Number, x: Number, y: Number, width: Number, height: Number, centerX: Number, centerZ: Number, blocksPerPixel: Number) {
        val g = graphics ?: return
        MapCache.draw(g, toInt(slot), x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble(), centerX.toDouble(), centerZ.toDouble(), blocksPerPixel.toDouble())
    }

    // ── Scissor (clip children to a rect) ─────────────────────────────────

    /** Clips all subsequent draws to `(x1,y1)`–`(x2,y2)` until [endClip]. */
    fun clip(x1: Number, y1: Number, x2: Number, y2: Number) { graphics?.enableScissor(toInt(x1), toInt(y1), toInt(x2), toInt(y2)) }

    /** Ends the innermost [clip]. */
    fun endClip() { graphics?.disableScissor() }

    // ── Color / pose helpers ──────────────────────────────────────────────

    /**
     * Multiplies every subsequent draw by (r, g, b, a) in 0..1 — a global fade/tint.
     * `tint(1,1,1,1)` restores (also done when the wrapper ends).
     */
    fun tint(r: Number, g: Number, b: Number, a: Number) {
        // The colour persists on the graphics until changed again or until the drawing call ends.
        graphics?.setColor(r.toFloat(), g.toFloat(), b.toFloat(), a.toFloat())
    }

    // ── Pose ──────────────────────────────────────────────────────────────

    fun push() { graphics?.pose()?.pushPose() }

    fun pop() { graphics?.pose()?.popPose() }

    @JvmOverloads
    fun translate(x: Number, y: Number, z: Number = 0) {
        // The default z is an Int 0 and, like x and y, is widened to a double.
        graphics?.pose()?.translate(x.toDouble(), y.toDouble(), z.toDouble())
    }

    /**
     * The z scale stays 1 so depth ordering is not stretched.
     */
    fun scale(factor: Number) { graphics?.pose()?.scale(factor.toFloat(), factor.toFloat(), 1f) }

    /** Rotates the drawing about the Z (screen-depth) axis by [degrees]. */
    fun rotate(degrees: Number) { graphics?.pose()?.mulPose(Axis.ZP.rotationDegrees(degrees.toFloat())) }

    /** Runs [block] between [push] and [pop] so pose changes don't leak past the group. */
    inline fun layer(block: () -> Unit) {
        push()
        // The finally block pops even if the block throws, keeping the pose stack balanced for
        // outer code.
        try { block() } finally { pop() }
    }
}

/** Shared ARGB color helpers. */

/** Pack 8-bit channels to 0xAARRGGBB. */
internal fun argb(a: Int, r: Int, g: Int, b: Int): Int =
    (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

/** Same color with alpha scaled by [alpha] (0..1). */
internal fun withAlpha(color: Number, alpha: Double): Int {
    // Only the low 32 bits are kept, so a Long such as 0xFFFFFFFFL packs to -1, which is opaque
    // white.
    val c = color.toLong().toInt()
    // ushr keeps alpha unsigned. For example, 0x80FF0000 at 0.5 gives alpha 0x40, so the result is
    // 0x40FF0000.
    val a = ((c ushr 24) * alpha.coerceIn(0.0, 1.0)).toInt()
    return (a shl 24) or (c and 0xFFFFFF)
}

private fun lerpChannel(from: Int, to: Int, k: Float, shift: Int): Int {
    // The shift and mask extract one channel as 0..255 regardless of the sign bit.
    val f = (from ushr shift) and 0xFF
    val t = (to ushr shift) and 0xFF
    // Truncation rounds toward the start colour. For example, 0 to 255 at k 0.5 gives 127.
    return (f + (t - f) * k).toInt()
}

/** Blend two ARGB colors. */
internal fun lerpColor(from: Int, to: Int, t: Float): Int {
    // Clamping t keeps every channel within 0..255, so no shifted channel spills into its
    // neighbour.
    val k = t.coerceIn(0f, 1f)
    return (lerpChannel(from, to, k, 24) shl 24) or
        (lerpChannel(from, to, k, 16) shl 16) or
        (lerpChannel(from, to, k, 8) shl 8) or
        lerpChannel(from, to, k, 0)
}
