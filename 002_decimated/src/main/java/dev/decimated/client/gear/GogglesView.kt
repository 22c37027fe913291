package dev.decimated.client.gear

import dev.decimated.gear.GearContent
import dev.decimated.gear.GogglesItem
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RenderFrameEvent
import net.neoforged.neoforge.common.NeoForge
import kotlin.jvm.JvmStatic

/**
 * The screen for goggles on the client.
 *
 *  - Working goggles in first person load the post chain for their kind,
 *    NIGHT_VISION or THERMAL; the chain is unloaded once nothing is wanted.
 *  - NIGHT_VISION gets its "Gain" uniform from the light level at the eyes.
 *  - While THERMAL is active, living entities in range and in line of sight
 *    are collected every tick and reported by [hot].
 */
object GogglesView {

    private val NIGHT_VISION = GearContent.id("shaders/post/night_vision.json")
    private val THERMAL = GearContent.id("shaders/post/thermal.json")

    /** Tint for entities found by the thermal scan. */
    const val HOT_COLOR: Int = 0xFF00FF

    private const val RANGE = 64.0

    private var active: ResourceLocation? = null

    /**
     * Written every frame and read by hot(); volatile makes the latest write visible to any thread
     * that reads it.
     */
    @Volatile
    private var thermal = false
    /**
     * Replaced with a new set rather than cleared, so hot() never reads a set that is only partly
     * built.
     */
    private var seen = HashSet<Int>()

    fun register() {
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre::class.java) { frame() }
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) { tick() }
        // Resets on logout, so a chain name from the old session is never taken to be this
        // class's.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut::class.java) {
            active = null
            thermal = false
            seen = HashSet()
        }
    }

    private fun wanted(): ResourceLocation? {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return null
        // The shaders paint the whole screen, so they only apply when looking
        // through your own eyes in first person.
        if (!mc.options.cameraType.isFirstPerson || mc.cameraEntity !== player) return null

        val goggles = GearClient.worn(player.id)?.head ?: return null
        if (!GogglesItem.working(goggles)) return null
        return when ((goggles.item as GogglesItem).kind) {
            GogglesItem.Kind.NIGHT_VISION -> NIGHT_VISION
            GogglesItem.Kind.THERMAL -> THERMAL
        }
    }

    private fun frame() {
        val mc = Minecraft.getInstance()
        val renderer = mc.gameRenderer
        val want = wanted()
        // Follows wanted() every frame, so hot() turns false at once, even before the next tick
        // empties seen.
        thermal = want == THERMAL

        val current = renderer.currentEffect()
        if (want == null) {
            // Only remove the chain this class loaded.
            if (active != null && current?.name == active.toString()) renderer.shutdownEffect()
            active = null
            return
        }
        // Compares by name, so an effect loaded by something else is replaced and ours is loaded
        // only once.
        if (current?.name != want.toString()) {
            renderer.loadEffect(want)
            active = want
        }
        // Set every frame because the light at the eyes changes as the player moves.
        if (want == NIGHT_VISION) renderer.currentEffect()?.setUniform("Gain", gain())
    }

    /** Night vision gain from the brightness at the player's eyes. */
    private fun gain(): Float {
        val mc = Minecraft.getInstance()
        val player = mc.player ?: return 1f
        val light = mc.level?.getMaxLocalRawBrightness(BlockPos.containing(player.eyePosition)) ?: 0
        val k = light / 15f
        // Gain rises with the square of brightness: light 0 gives 0.85, light 7 about 1.2, light
        // 15 gives 2.45.
        return 0.85f + k * k * 1.6f
    }

    /** The thermal's scan for visible living entities in range. */
    private fun tick() {
        val mc = Minecraft.getInstance()
        val player = mc.player
        val level = mc.level
        if (!thermal || player == null || level == null) {
            // A new set is only allocated when there is something to drop.
            if (seen.isNotEmpty()) seen = HashSet()
            return
        }
        val out = HashSet<Int>()
        val near = player.boundingBox.inflate(RANGE)
        for (e in level.getEntitiesOfClass(LivingEntity::class.java, near)) {
            if (e === player || e is ArmorStand || !e.isAlive) continue
            // The inflated box is a cube, so this trims its corners to a 64-block sphere, compared
            // squared to avoid a root.
            if (e.distanceToSqr(player) > RANGE * RANGE) continue
            if (!player.hasLineOfSight(e)) continue
            out.add(e.id)
        }
        seen = out
    }

    /** Whether the thermal scan currently sees this entity. */
    @JvmStatic
    fun hot(entity: Entity): Boolean = thermal && entity.id in seen
}
