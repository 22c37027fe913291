package dev.decimated.client.gfx

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.level.material.MapColor

/**
 * Client-side terrain map: per-chunk map colours + surface heights drawn into one
 * reusable texture per map slot.
 *
 * Incremental: a small number of chunks are scanned per tick around the player;
 * anything seen before is served from the cache and rescanned once it gets old.
 * The texture is rebuilt when the view window moves too far, its size or scale
 * changes, or a few ticks have passed since it was last baked.
 */
object MapCache {

    private const val CHUNKS_PER_TICK = 6 // budget on FULL-status lookups; unknowns cost most
    private const val RESCAN_NEAR_TICKS = 40
    private const val RESCAN_FAR_TICKS = 600
    private const val MAX_CHUNKS = 40_000

    private class Chunk(val colour: IntArray, val height: IntArray, val scannedAt: Long)

    private val chunks = HashMap<Long, Chunk>()
    private var dimension: ResourceKey<Level>? = null
    private var ticks = 0L

    // nearest-first scan order over the render square, rebuilt only when the
    // render distance changes; the cursor walks it so unknowns fill inside-out
    private var cursor = 0
    private var order: Array<IntArray> = emptyArray()
    private var orderRadius = -1

    /**
     * Packs cx into the high 32 bits and cz into the low 32; cz is masked so a negative value
     * doesn't sign-extend over cx. key(1, -1) = 0x00000001_FFFFFFFF, and trim() unpacks it the
     * same way.
     */
    private fun key(cx: Int, cz: Int) = cx.toLong() shl 32 xor (cz.toLong() and 0xffffffffL)

    /** How many chunks the cache has scanned — the loading progress number. */
    val explored get() = chunks.size

    /**
     * Grab colours for a few chunks, but only from chunks the client already
     * has loaded; nothing is requested or generated, so unloaded chunks stay
     * unknown.
     */
    fun tick() {
        ticks++
        val mc = Minecraft.getInstance()
        val level = mc.level
        val player = mc.player
        if (level == null || player == null) {
            // Clears only once after leaving a world, not on every tick with no level.
            if (dimension != null) clear()
            return
        }
        if (level.dimension() != dimension) { clear(); dimension = level.dimension() }
        // At least 2, so the 5x5 "near" square used below always lies inside the scan order.
        val radius = kotlin.math.max(2, mc.options.effectiveRenderDistance)
        if (radius != orderRadius) buildOrder(radius)

        val pcx = player.blockPosition().x shr 4
        val pcz = player.blockPosition().z shr 4
        var scanned = 0
        var tried = 0
        // Stops after one full lap of the order, so a tick ends even when nothing nearby is loaded
        // or stale.
        while (tried < order.size && scanned < CHUNKS_PER_TICK) {
            tried++
            val o = order[cursor]
            cursor = (cursor + 1) % order.size
            val cx = pcx + o[0]; val cz = pcz + o[1]
            val known = chunks[key(cx, cz)]
            // re-check the chunks around the player much more often than the
            // rest of the ring, so nearby changes show up quickly
            val near = kotlin.math.abs(o[0]) <= 2 && kotlin.math.abs(o[1]) <= 2
            // Unknown chunks get the maximum age, so they are always scanned.
            val age = if (known == null) Long.MAX_VALUE else ticks - known.scannedAt
            val staleAfter = if (near) RESCAN_NEAR_TICKS else RESCAN_FAR_TICKS // 2s vs 30s
            if (known != null && age < staleAfter) continue
            // a chunk that isn't loaded comes back null and is skipped
            val chunk = level.chunkSource.getChunk(cx, cz, ChunkStatus.FULL, false) as? LevelChunk ?: continue
            if (chunk.isEmpty) continue
            chunks[key(cx, cz)] = scan(level, chunk)
            scanned++
        }
        // trim far-away entries so long sessions don't grow unbounded
        if (chunks.size > MAX_CHUNKS) trim(pcx, pcz)
    }

    private fun buildOrder(radius: Int) {
        val coords = ArrayList<IntArray>()
        for (x in -radius..radius) for (z in -radius..radius) coords.add(intArrayOf(x, z))
        // nearest-first, so close ground fills seconds before the horizon
        order = coords.sortedBy { it[0] * it[0] + it[1] * it[1] }.toTypedArray()
        orderRadius = radius
        cursor = 0
    }

    // drops the furthest chunks until 30,000 remain
    private fun trim(pcx: Int, pcz: Int) {
        fun distance(k: Long): Long {
            val dx = (k shr 32).toInt().toLong() - pcx
            val dz = k.toInt().toLong() - pcz
            return dx * dx + dz * dz
        }
        val far = chunks.keys.sortedByDescending { distance(it) }
        // The chunks nearest the player are kept.
        for (i in 0 until far.size - 30_000) chunks.remove(far[i])
    }

    /**
     * Keeps the scan order, since the render distance hasn't changed.
     */
    private fun clear() { chunks.clear(); dimension = null; cursor = 0 }

    private fun scan(level: ClientLevel, chunk: LevelChunk): Chunk {
        val colour = IntArray(256)
        val height = IntArray(256)
        val originX = chunk.pos.minBlockX
        val originZ = chunk.pos.minBlockZ
        val minY = level.minBuildHeight
        val pos = BlockPos.MutableBlockPos()
        for (lz in 0..15) for (lx in 0..15) {
            // walk down past blocks without a map colour (MapColor.NONE) to the
            // first one that has one
            var y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz) + 1
            var state: BlockState
            do {
                y--
                pos.set(originX + lx, y, originZ + lz)
                state = chunk.getBlockState(pos)
            } while (state.getMapColor(level, pos) == MapColor.NONE && y > minY)
            // fluid depth (up to 16), packed above the colour id
            var depth = 0
            // Counts fluid blocks from the surface down. Water at y and y-1 over stone gives depth
            // 2. The cap of 16 keeps the depth within bits 8 and up of the packed value.
            if (!state.fluidState.isEmpty) {
                var wy = y
                var below: BlockState
                do { wy--; depth++; pos.set(originX + lx, wy, originZ + lz); below = chunk.getBlockState(pos) }
                while (wy > minY && !below.fluidState.isEmpty && depth < 16)
            }
            // The depth loop moved pos, so it is reset to the surface block before the colour
            // lookup.
            pos.set(originX + lx, y, originZ + lz)
            colour[lz * 16 + lx] = state.getMapColor(level, pos).id or (depth shl 8)
            height[lz * 16 + lx] = y
        }
        return Chunk(colour, height, ticks)
    }

    /** Packed map colour for a world column, or 0 when that chunk hasn't been explored yet. */
    private fun pixel(x: Int, z: Int): Int {
        val c = chunks[key(x shr 4, z shr 4)] ?: return 0
        val i = (z and 15) * 16 + (x and 15)
        val packed = c.colour[i]
        val mapColor = MapColor.byId(packed and 0xff)
        if (mapColor == MapColor.NONE) return 0
        val depth = packed shr 8
        val brightness: MapColor.Brightness = if (depth > 0) {
            // A checkerboard on (x + z) dithers the shade of deep fluid. Depth 2 gives 0.2 (HIGH).
            // Depth 4 on an odd texel gives 0.6 (NORMAL). Depth 8 on an odd texel gives 1.0 (LOW).
            val jitter = 0.1 * depth + ((x + z) and 1) * 0.2
            if (jitter < 0.5) MapColor.Brightness.HIGH
            else if (jitter > 0.9) MapColor.Brightness.LOW
            else MapColor.Brightness.NORMAL
        } else {
            val h = c.height[i]
            // Shades land by the height of the block to the north. If that chunk is unexplored it
            // falls back to h, giving NORMAL.
            val north = chunks[key(x shr 4, (z - 1) shr 4)]?.height?.get(((z - 1) and 15) * 16 + (x and 15)) ?: h
            if (h > north) MapColor.Brightness.HIGH
            else if (h < north) MapColor.Brightness.LOW
            else MapColor.Brightness.NORMAL
        }
        return mapColor.calculateRGBColor(brightness)
    }

    /**
     * Draw the terrain map for the window centred on ([centerX], [centerZ])
     * within the screen rect (x, y, w, h). Everything outside the rect is
     * scissored off.
     */
    fun draw(
        graphics: GuiGraphics, slotNumber: Int, x: Double, y: Double, w: Double, h: Double,
        centerX: Double, centerZ: Double, blocksPerPixel: Double,
    ) {
        if (w < 1 || h < 1 || blocksPerPixel <= 0 || dimension == null) return
        val s = slots.getOrPut(slotNumber) { Slot(slotNumber) }
        // texel size in blocks, snapped to whole blocks so the texture aligns
        // to the block grid
        val step = kotlin.math.max(1.0, kotlin.math.floor(blocksPerPixel))
        val margin = 8
        // the texture follows the on-screen size plus a margin, capped
        val areaW = kotlin.math.min(MAX_TEXTURE.toDouble(), kotlin.math.ceil(w * blocksPerPixel / step) + margin * 2).toInt()
        val areaH = kotlin.math.min(MAX_TEXTURE.toDouble(), kotlin.math.ceil(h * blocksPerPixel / step) + margin * 2).toInt()
        // rebuild when the window drifted too far from the texture, the texture
        // isn't sized right, the texel scale changed, or enough ticks passed
        // since it was last baked
        val drift = kotlin.math.max(
            kotlin.math.abs(centerX - (s.originX + s.width * s.step / 2)),
            kotlin.math.abs(centerZ - (s.originZ + s.height * s.step / 2)),
        ) / kotlin.math.max(1.0, step)
        val rebuildEvery = if (slotNumber == 0) REBUILD_TICKS else REBUILD_TICKS_BIG
        val stale = s.texture == null || s.width != areaW || s.height != areaH ||
            s.step != step || drift > margin - 1 || ticks - s.builtAt >= rebuildEvery
        if (stale) build(s, areaW, areaH, step, centerX, centerZ)

        val texelScreen = step / blocksPerPixel
        // This is the screen position of the texture's world origin, placed so that (centerX,
        // centerZ) lands at the centre of the rect.
        val left = x + w / 2 - (centerX - s.originX) / blocksPerPixel
        val top = y + h / 2 - (centerZ - s.originZ) / blocksPerPixel
        // Uses floor and ceil so pixels partly inside the rect are still drawn.
        graphics.enableScissor(kotlin.math.floor(x).toInt(), kotlin.math.floor(y).toInt(),
            kotlin.math.ceil(x + w).toInt(), kotlin.math.ceil(y + h).toInt())
        RenderSystem.enableBlend()
        graphics.pose().pushPose()
        graphics.pose().translate(left, top, 0.0)
        graphics.pose().scale(texelScreen.toFloat(), texelScreen.toFloat(), 1f)
        graphics.blit(s.id, 0, 0, 0f, 0f, s.width, s.height, s.width, s.height)
        graphics.pose().popPose()
        RenderSystem.disableBlend()
        graphics.disableScissor()
    }

    // one texture per map slot, resized to fit what's drawn
    private class Slot(n: Int) {
        val id: ResourceLocation = ResourceLocation.fromNamespaceAndPath("decimated", "map_$n")
        var texture: DynamicTexture? = null
        var width = 0; var height = 0
        var originX = 0.0; var originZ = 0.0; var step = 0.0; var builtAt = -1000L
    }
    private val slots = HashMap<Int, Slot>()

    private fun build(s: Slot, areaW: Int, areaH: Int, step: Double, centerX: Double, centerZ: Double) {
        // The texture is only reallocated when its size changes. The old one is closed before a
        // new one is registered under the same id.
        if (s.texture == null || s.width != areaW || s.height != areaH) {
            s.texture?.close()
            val t = DynamicTexture(areaW, areaH, true)
            Minecraft.getInstance().textureManager.register(s.id, t)
            s.texture = t; s.width = areaW; s.height = areaH
        }
        s.step = step
        // The origin is snapped to a multiple of step. centerX 100.3, areaW 266, step 2 gives
        // floor(-165.7 / 2) * 2 = -166.
        s.originX = kotlin.math.floor((centerX - areaW * step / 2) / step) * step
        s.originZ = kotlin.math.floor((centerZ - areaH * step / 2) / step) * step
        // If there are no pixels, the method returns without uploading and builtAt is left
        // unchanged.
        val img = s.texture?.pixels ?: return
        for (pz in 0 until areaH) for (px in 0 until areaW) {
            val wx = kotlin.math.floor(s.originX + px * step).toInt()
            val wz = kotlin.math.floor(s.originZ + pz * step).toInt()
            val argb = pixel(wx, wz)
            img.setPixelRGBA(px, pz, argb)
        }
        s.texture?.upload()
        s.builtAt = ticks
    }

    private const val REBUILD_TICKS = 4 // ~200 ms between rebuilds (slot 0)
    private const val REBUILD_TICKS_BIG = 20 // ~1 s between rebuilds (other slots)
    // upper bound on a map texture's side, in texels
    private const val MAX_TEXTURE = 512
}
