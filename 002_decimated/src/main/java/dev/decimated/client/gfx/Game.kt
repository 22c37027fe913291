/*
 * Exposes the Minecraft client's current player, world, input and crosshair state as plain values.
 * Each accessor looks up Minecraft.getInstance() on every call, so results always reflect the
 * current moment. Accessors that need the player, level or connection return a fixed default (0,
 * 0.0, false, an empty string, an empty list or null) when that object is absent, so callers can
 * poll them before joining a world. inGame() tells callers whether those values are live.
 * Crosshair lookups return a sealed Target that is either a block, given by its registry id and
 * coordinates, or an entity.
 */
package dev.decimated.client.gfx

import com.mojang.blaze3d.platform.InputConstants
import dev.decimated.client.ClientEvents
import kotlin.math.max
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.LightLayer
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult

/**
 * Game — a read-only window onto live game state.
 */
object Game {
    /**
     * Sealed, so a when over BlockTarget and EntityTarget is exhaustive without an else branch.
     */
    sealed interface Target
    /**
     * id is the block's registry key in namespace:path form.
     */
    data class BlockTarget(val id: String, val x: Int, val y: Int, val z: Int) : Target
    data class EntityTarget(val entity: Entity) : Target

    /**
     * This is a getter rather than a stored field, so the singleton is resolved at each use.
     */
    private val mc: Minecraft get() = Minecraft.getInstance()

    // ── Session ────────────────────────────────────────────────────────────
    fun inGame(): Boolean = mc.player != null && mc.level != null
    fun hudHidden(): Boolean = mc.options.hideGui
    fun screenOpen(): Boolean = mc.screen != null
    fun playerName(): String = mc.user.name
    fun uuid(): String = mc.user.profileId.toString()
    /**
     * Returns an empty string when no server entry is set.
     */
    fun serverAddress(): String = mc.currentServer?.ip ?: ""

    // ── Player vitals ──────────────────────────────────────────────────────
    fun health(): Double = mc.player?.health?.toDouble() ?: 0.0
    fun maxHealth(): Double = mc.player?.maxHealth?.toDouble() ?: 0.0
    fun food(): Int = mc.player?.foodData?.foodLevel ?: 0
    fun saturation(): Double = mc.player?.foodData?.saturationLevel?.toDouble() ?: 0.0
    fun armor(): Int = mc.player?.armorValue ?: 0
    fun level(): Int = mc.player?.experienceLevel ?: 0
    fun xpProgress(): Double = mc.player?.experienceProgress?.toDouble() ?: 0.0
    fun absorption(): Double = mc.player?.absorptionAmount?.toDouble() ?: 0.0
    fun air(): Double = mc.player?.airSupply?.toDouble() ?: 0.0
    /**
     * The default is 300.0 rather than 0 so that, with no player, air() / maxAir() gives 0.0 /
     * 300.0 = 0 instead of 0 / 0 = NaN.
     */
    fun maxAir(): Double = mc.player?.maxAirSupply?.toDouble() ?: 300.0

    // ── Player state ───────────────────────────────────────────────────────
    fun x(): Double = mc.player?.x ?: 0.0
    fun y(): Double = mc.player?.y ?: 0.0
    fun z(): Double = mc.player?.z ?: 0.0
    /**
     * Raw yaw keeps growing past ±180 as the player turns, and wrapDegrees folds it back into the
     * -180..180 range, so 370 becomes 10.
     */
    fun yaw(): Double = mc.player?.yRot?.let { Mth.wrapDegrees(it).toDouble() } ?: 0.0
    fun pitch(): Double = mc.player?.xRot?.toDouble() ?: 0.0
    fun sprinting(): Boolean = mc.player?.isSprinting ?: false
    fun sneaking(): Boolean = mc.player?.isShiftKeyDown ?: false
    fun onGround(): Boolean = mc.player?.onGround() ?: false
    fun inWater(): Boolean = mc.player?.isInWater ?: false
    fun underwater(): Boolean = mc.player?.isUnderWater ?: false
    fun onFire(): Boolean = mc.player?.isOnFire ?: false
    fun flying(): Boolean = mc.player?.abilities?.flying ?: false
    fun riding(): Boolean = mc.player?.isPassenger ?: false
    fun dead(): Boolean = mc.player?.isDeadOrDying ?: false
    fun gameMode(): String = mc.gameMode?.playerMode?.name?.lowercase() ?: ""
    fun creative(): Boolean = mc.player?.isCreative ?: false
    fun selectedSlot(): Int = mc.player?.inventory?.selected ?: 0

    /** Horizontal movement speed in blocks per second. */
    fun speed(): Double {
        val m = mc.player?.deltaMovement ?: return 0.0
        // deltaMovement is measured per tick, and multiplying by 20 ticks per second converts it.
        // For example, x=0.3 and z=0.4 give 0.5 per tick, which is 10 blocks/s. Vertical motion is
        // ignored.
        return sqrt(m.x * m.x + m.z * m.z) * 20.0
    }

    /**
     * Returns zero when the player is not riding, or when the vehicle is not a LivingEntity.
     */
    fun vehicleHealth(): Double =
            (mc.player?.vehicle as? LivingEntity)?.health?.toDouble() ?: 0.0
    fun vehicleMaxHealth(): Double =
            (mc.player?.vehicle as? LivingEntity)?.maxHealth?.toDouble() ?: 0.0

    // ── World ──────────────────────────────────────────────────────────────
    fun dimension(): String = mc.level?.dimension()?.location()?.toString() ?: ""
    /** Time of day on the 24000-tick clock. */
    fun dayTime(): Double = mc.level?.let { Math.floorMod(it.dayTime, 24_000L).toDouble() } ?: 0.0
    /** Day number, starting at 1. */
    fun day(): Double = mc.level?.let { (Math.floorDiv(it.dayTime, 24_000L) + 1).toDouble() } ?: 0.0
    fun raining(): Boolean = mc.level?.isRaining ?: false
    fun thundering(): Boolean = mc.level?.isThundering ?: false
    fun gameTime(): Double = mc.level?.gameTime?.toDouble() ?: 0.0
    fun moonPhase(): Int = mc.level?.moonPhase ?: 0

    // ── Client ─────────────────────────────────────────────────────────────
    fun fps(): Int = mc.fps
    fun biome(): String {
        val level = mc.level ?: return ""
        val player = mc.player ?: return ""
        // unwrapKey is empty for a biome that has no registry key, and then the result is an empty
        // string.
        return level.getBiome(player.blockPosition()).unwrapKey()
                .map { it.location().toString() }.orElse("")
    }
    fun blockLight(): Int {
        val level = mc.level ?: return 0
        val player = mc.player ?: return 0
        return level.getBrightness(LightLayer.BLOCK, player.blockPosition())
    }
    fun skyLight(): Int {
        val level = mc.level ?: return 0
        val player = mc.player ?: return 0
        return level.getBrightness(LightLayer.SKY, player.blockPosition())
    }

    // ── Inventory ──────────────────────────────────────────────────────────
    fun heldItem(): String {
        val stack = mc.player?.mainHandItem ?: return ""
        return if (stack.isEmpty) "" else BuiltInRegistries.ITEM.getKey(stack.item).toString()
    }

    fun slot(index: Int): ItemStack {
        val inv = mc.player?.inventory ?: return ItemStack.EMPTY
        // An out-of-range index returns ItemStack.EMPTY instead of reaching the inventory.
        return if (index !in 0 until inv.containerSize) ItemStack.EMPTY else inv.getItem(index)
    }

    // ── Tab list ───────────────────────────────────────────────────────────
    fun ping(): Int {
        val conn = mc.connection ?: return 0
        val me = mc.player ?: return 0
        // This is the latency shown in the tab list. It is 0 if the local player has no entry
        // there.
        return conn.getPlayerInfo(me.uuid)?.latency ?: 0
    }

    /**
     * toList gives the caller its own list rather than the connection's collection.
     */
    fun players(): List<PlayerInfo> =
            mc.connection?.listedOnlinePlayers?.toList() ?: emptyList()

    // ── Input ──────────────────────────────────────────────────────────────
    /** True while the player list key is held and no screen is open. */
    fun tabHeld(): Boolean = inGame() && mc.options.keyPlayerList.isDown && mc.screen == null
    fun screenName(): String = ClientEvents.screenName(mc.screen)

    fun keyDown(key: Int): Boolean = InputConstants.isKeyDown(mc.window.window, key)
    fun ctrlDown(): Boolean = Screen.hasControlDown()
    fun shiftDown(): Boolean = Screen.hasShiftDown()
    fun mouseX(): Double =
            mc.mouseHandler.xpos() * mc.window.guiScaledWidth / max(1, mc.window.screenWidth)
    fun mouseY(): Double =
            mc.mouseHandler.ypos() * mc.window.guiScaledHeight / max(1, mc.window.screenHeight)
    fun guiScale(): Double = mc.window.guiScale

    // ── Crosshair ──────────────────────────────────────────────────────────
    fun target(): Target? {
        val hit = mc.hitResult ?: return null
        val level = mc.level ?: return null
        return when {
            // A BlockHitResult is also produced when nothing is hit, so the type check filters out
            // those MISS results.
            hit is BlockHitResult && hit.type == HitResult.Type.BLOCK -> {
                val id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(hit.blockPos).block)
                BlockTarget(id.toString(), hit.blockPos.x, hit.blockPos.y, hit.blockPos.z)
            }
            hit is EntityHitResult -> EntityTarget(hit.entity)
            else -> null
        }
    }

    // ── Nearby entities ────────────────────────────────────────────────────
    /**
     * Living entities within [radius] blocks, nearest first. The radius is
     * clamped to 1..64 and the result to at most 64 entries.
     */
    @JvmOverloads
    fun nearby(radius: Double, max: Int = 64): List<LivingEntity> {
        val player = mc.player ?: return emptyList()
        val level = mc.level ?: return emptyList()
        // A request for radius 100 is searched at 64, and 0.5 at 1.
        val r = radius.coerceIn(1.0, 64.0)
        val box = player.boundingBox.inflate(r)
        // The box is a cube around the player. The distance predicate trims its corners to a true
        // sphere of radius r, and passing the player as the first argument keeps the player itself
        // out of the results.
        return level.getEntities(player, box) { it is LivingEntity && it.isAlive && it.distanceTo(player) <= r }
                .map { it as LivingEntity }
                .sortedBy { it.distanceTo(player) }
                .take(max.coerceIn(0, 64))
    }

    fun isHostile(entity: Entity): Boolean = entity is Enemy
    fun isPlayer(entity: Entity): Boolean = entity is Player

    // ── PointBlank ─────────────────────────────────────────────────────────
    fun gun(): PointBlank.Gun? = PointBlank.gun()
}
