package dev.decimated.server.game

import com.mojang.math.Transformation

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Perms
import dev.decimated.server.core.Tasks
import dev.decimated.server.mixin.DisplayAccessor
import dev.decimated.server.mixin.InteractionAccessor
import dev.decimated.server.mixin.ItemDisplayAccessor

import kotlin.math.ceil
import kotlin.math.roundToInt

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Interaction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.CraftingMenu
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.component.CustomModelData
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityMountEvent
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent

import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Furniture. A piece of furniture is an [net.minecraft.world.entity.Display.ItemDisplay]
 * showing the piece's model, an [net.minecraft.world.entity.Interaction] hitbox so you can click it, plus — for solid
 * pieces — a barrier block so players can't walk through it. Everything is tagged `decimated_furniture:<kind>:<id>` so we
 * can find exactly the parts that belong to one piece. The Interaction is the click target for every piece.
 */
object Furniture {
  private val log = Log("Furniture")

  /** Furniture's catalogue entry: whether it blocks movement, the hitbox you can click, and how it's used when clicked. */
  private class Spec(
    val solid: Boolean,
    val width: Float,
    val height: Float,
    val seat: Double? = null,
    val workbench: Boolean = false,
    val lightAt: Int? = null,
    val door: Boolean = false,
  )

  /**
   * A solid piece gets a barrier block. A width of 1.02 is a touch over one block, so the hitbox
   * wraps the barrier. The seat value is the offset above the hitbox base, and lightAt is counted
   * in blocks above the piece.
   */
  private val SPECS: Map<String, Spec> =
    mapOf(
      "wooden_chair" to Spec(solid = false, width = 0.8f, height = 1.2f, seat = 0.4),
      "wooden_table" to Spec(solid = true, width = 1.02f, height = 1.02f),
      "oil_barrel" to Spec(solid = true, width = 1.02f, height = 1.02f),
      "sandbags" to Spec(solid = true, width = 1.02f, height = 1.02f),
      "workbench" to Spec(solid = true, width = 1.02f, height = 1.02f, workbench = true),
      "street_lamp" to Spec(solid = true, width = 0.5f, height = 2.4f, lightAt = 1),
      "sleeping_bag" to Spec(solid = false, width = 0.9f, height = 0.3f),
      "shop_counter" to Spec(solid = true, width = 1.02f, height = 1.02f),
      "shop_counter_classic" to Spec(solid = true, width = 1.02f, height = 1.02f),
      "shop_counter_door" to Spec(solid = true, width = 1.02f, height = 1.02f, door = true),
    )

  private const val TAG_PREFIX = "decimated_furniture:"
  private const val SEAT_TAG = "decimated_seat"

  /** A decoded piece id. */
  private class Piece(
    val kind: String,
    val tag: String,
  ) // `tag` = the piece's full id, the handle that ties its parts together

  private fun pieceOf(entity: Entity): Piece? =
    entity.tags.firstNotNullOfOrNull { tag ->
      if (!tag.startsWith(TAG_PREFIX)) return@firstNotNullOfOrNull null
      /**
       * The kind is the segment between the prefix and the next ':'. For example,
       * "decimated_furniture:wooden_chair:abc" gives "wooden_chair". Tags with an unknown kind are
       * skipped, so such an entity is not treated as furniture.
       */
      val kind = tag.removePrefix(TAG_PREFIX).substringBefore(':')
      if (kind in SPECS) Piece(kind, tag) else null
    }

  private fun isSeat(entity: Entity) = entity is ArmorStand && SEAT_TAG in entity.tags

  // Placing
  private fun place(
    player: ServerPlayer,
    kind: String,
    clicked: BlockPos,
    face: Direction,
  ): Boolean {
    val spec = SPECS.getValue(kind)
    val level = player.serverLevel()
    val target = clicked.relative(face)
    // Lit pieces (the street lamp) need room for their full height.
    val extra =
      if (spec.lightAt != null) (1 until ceil(spec.height).toInt()).map { target.above(it) } else emptyList()
    val blocks = listOf(target) + extra
    if (!blocks.all { level.getBlockState(it).canBeReplaced() }) {
      notice(player, "&7There's no room for that here.")
      return true
    }
    // No building in a safe zone unless admin.
    if (SafeZones.isIn(level, target.x + 0.5, target.y.toDouble(), target.z + 0.5) && !Perms.isAdmin(player)) {
      notice(player, "&7You can't build in a safe zone.")
      return true
    }
    val x = target.x + 0.5
    val z = target.z + 0.5
    // Turn the player's yaw around and snap it to the nearest quarter-turn so the model faces the
    // placer. For example, yaw 30 gives (30 + 180) / 90 = 2.33, which rounds to 2, so the model
    // gets 180.
    val yaw = (((player.getYRot() + 180) / 90).roundToInt() * 90f)
    // The id is base-36 milliseconds followed by a base-36 random number below 1,000,000, so
    // pieces placed in the same millisecond still usually get different tags.
    val id = "${System.currentTimeMillis().toString(36)}${(Math.random() * 1_000_000).toInt().toString(36)}"
    val tag = "$TAG_PREFIX$kind:$id"

    if (spec.solid) level.setBlockAndUpdate(target, Blocks.BARRIER.defaultBlockState())
    // Lit pieces get a light block, only where that spot is still air.
    if (spec.lightAt != null) {
      val pos = target.above(spec.lightAt)
      if (level.getBlockState(pos).isAir) level.setBlockAndUpdate(pos, Blocks.LIGHT.defaultBlockState())
    }

    val display = EntityType.ITEM_DISPLAY.create(level) ?: return true
    // The display sits at the block's centre height, and the hitbox below sits on the block's
    // floor. Both resolve to the same blockPosition(), which is what toggleDoor and removePiece
    // rely on.
    display.setPos(x, target.y + 0.5, z)
    display.yRot = yaw
    display.yRotO = yaw
    display.addTag(tag)
    display.getSlot(0).set(GameItems.create(kind))
    (display as ItemDisplayAccessor).`decimated$setItemTransform`(ItemDisplayContext.NONE)
    val access = display as DisplayAccessor
    access.`decimated$setViewRange`(1.2f)
    access.`decimated$setShadowRadius`(if (spec.solid) 0.6f else 0.4f)
    access.`decimated$setShadowStrength`(0.5f)
    access.`decimated$setTransformation`(Transformation(Vector3f(), Quaternionf(), Vector3f(1f), Quaternionf()))
    level.addFreshEntity(display)

    val hitbox = EntityType.INTERACTION.create(level) ?: return true
    hitbox.setPos(x, target.y.toDouble(), z)
    hitbox.addTag(tag)
    (hitbox as InteractionAccessor).`decimated$setWidth`(spec.width)
    (hitbox as InteractionAccessor).`decimated$setHeight`(spec.height)
    (hitbox as InteractionAccessor).`decimated$setResponse`(true)
    level.addFreshEntity(hitbox)

    // In creative, the held item is kept.
    if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE) player.mainHandItem.shrink(1)
    Quests.progress(player, "place", kind)
    log.debug("${getPlayerName(player)} placed a $kind at ${target.x}, ${target.y}, ${target.z}")
    return true
  }

  // Using & removing
  /** Right-click: use the piece the way it behaves. */
  private fun use(
    player: ServerPlayer,
    hitbox: Interaction,
    piece: Piece,
  ) {
    val spec = SPECS.getValue(piece.kind)
    if (spec.door) {
      toggleDoor(player, hitbox, piece)
    } else if (spec.workbench) {
      player.openMenu(
        SimpleMenuProvider(
          { id, inv, _ -> CraftingMenu(id, inv, ContainerLevelAccess.NULL) },
          Component.translatable("container.crafting"),
        ),
      )
    } else if (spec.seat != null && !player.isPassenger) {
      sit(player, hitbox, spec.seat)
    }
  }

  /**
   * Shop doors. The piece keeps two display models: the closed door is the `shop_counter_door` item, the open one is the
   * same item with custom model data set. The piece's barrier block blocks movement only while the door is closed.
   */
  private fun toggleDoor(
    player: ServerPlayer,
    hitbox: Interaction,
    piece: Piece,
  ) {
    val level = player.serverLevel()
    val block = hitbox.blockPosition()
    val slot =
      level
        .getEntitiesOfClass(Display.ItemDisplay::class.java, AABB(block).inflate(0.5)) {
          piece.tag in it.tags
        }.firstOrNull()
        ?.getSlot(0) ?: return
    // The barrier doubles as the door state: a barrier present means the door is closed, so this
    // click opens it.
    val opening = level.getBlockState(block).`is`(Blocks.BARRIER) // barrier there = door closed
    if (opening) {
      level.removeBlock(block, false)
    } else {
      // Closing: 1) don't shut in anything alive standing in the doorway; 2) the block has to be free to return.
      if (level.getEntitiesOfClass(LivingEntity::class.java, AABB(block)) { it.isAlive }.isNotEmpty()) {
        notice(player, "&7Something's in the way.")
        return
      }
      // If something now fills the doorway, the door stays open without a message, and the model
      // is not switched.
      if (!level.getBlockState(block).canBeReplaced()) return
      level.setBlockAndUpdate(block, Blocks.BARRIER.defaultBlockState())
    }
    // The copy is changed and written back with set, so the slot's stack is never edited in place.
    val stack = slot.get().copy()
    if (opening) stack.set(DataComponents.CUSTOM_MODEL_DATA, CustomModelData(1)) else stack.remove(DataComponents.CUSTOM_MODEL_DATA)
    slot.set(stack)
    level.playSound(
      null,
      hitbox.x,
      hitbox.y,
      hitbox.z,
      if (opening) SoundEvents.FENCE_GATE_OPEN else SoundEvents.FENCE_GATE_CLOSE,
      SoundSource.BLOCKS,
      1f,
      0.9f,
    )
  }

  private fun sit(
    player: ServerPlayer,
    hitbox: Interaction,
    seat: Double,
  ) {
    val level = player.serverLevel()
    // The stand sits 0.15 below the seat height. For the chair (seat 0.4), that puts it at
    // hitbox.y + 0.25.
    val stand = ArmorStand(level, hitbox.x, hitbox.y + seat - 0.15, hitbox.z)
    stand.yRot = player.getYRot()
    stand.isInvisible = true
    stand.isNoGravity = true
    stand.isInvulnerable = true
    // Marker and Small are set by writing them into the stand's saved NBT and loading it back.
    stand.load(
      stand.saveWithoutId(CompoundTag()).apply {
        putBoolean("Marker", true)
        putBoolean("Small", true)
      },
    )
    stand.addTag(SEAT_TAG)
    level.addFreshEntity(stand)
    // Forcing the ride starts it regardless of the stand's own mount checks.
    player.startRiding(stand, true)
  }

  /**
   * Tears a piece out of the world: kills every part (display, hitbox) and takes away whatever barrier / light blocks the
   * piece used — we go through [Entity.blockPosition], so the result is the same for [pickUp] removal and a barrier break.
   * Dropping the item is up to the caller.
   */
  private fun removePiece(
    level: ServerLevel,
    anyPart: Entity,
    piece: Piece,
  ) {
    val spec = SPECS.getValue(piece.kind)
    val block = anyPart.blockPosition()
    // Starting from either part, this box reaches 1 block sideways, 1.5 below and 2.5 above. That
    // covers the display, which is 0.5 above the hitbox, and the other way round. The tag filter
    // keeps neighbouring pieces out.
    val box =
      AABB(
        anyPart.x - 1,
        anyPart.y - 1.5,
        anyPart.z - 1,
        anyPart.x + 1,
        anyPart.y + 2.5,
        anyPart.z + 1,
      )
    for (e in level.getEntitiesOfClass(Entity::class.java, box) { piece.tag in it.tags }) e.discard()
    // Blocks are removed only if they are still the piece's barrier or light. An open door has no
    // barrier, and a light spot that held something else at placement was never lit.
    if (spec.solid && level.getBlockState(block).`is`(Blocks.BARRIER)) level.removeBlock(block, false)
    if (spec.lightAt != null) {
      val pos = block.above(spec.lightAt)
      if (level.getBlockState(pos).`is`(Blocks.LIGHT)) level.removeBlock(pos, false)
    }
  }

  /** Pickup by hand: removes the piece and, outside creative, drops the piece item. */
  private fun pickUp(
    player: ServerPlayer,
    hitbox: Interaction,
    piece: Piece,
  ) {
    val level = player.serverLevel()
    // No taking things apart in a safe zone unless admin.
    if (SafeZones.isIn(level, hitbox.x, hitbox.y, hitbox.z) && !Perms.isAdmin(player)) {
      notice(player, "&7You can't take things apart in a safe zone.")
      return
    }
    // The piece is removed before the drop, and the item appears half a block above the hitbox
    // base.
    removePiece(level, hitbox, piece)
    if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE) {
      level.addFreshEntity(ItemEntity(level, hitbox.x, hitbox.y + 0.5, hitbox.z, GameItems.create(piece.kind)))
    }
    level.playSound(null, hitbox.x, hitbox.y, hitbox.z, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 1f, 0.8f)
  }

  // Wiring
  fun start() {
    // Placement: a right-click on a block with the piece item in your main hand.
    Events.on(PlayerInteractEvent.RightClickBlock::class.java, EventPriority.NORMAL, false) { e ->
      val player = e.entity as? ServerPlayer ?: return@on
      if (e.hand != InteractionHand.MAIN_HAND) return@on
      val kind = GameItems.kindOf(e.itemStack) ?: return@on
      if (kind !in SPECS) return@on
      // A failed placement is logged, but the click is still cancelled below, so vanilla handling
      // never runs with the piece item.
      try {
        // A click without a face places the piece on top of the clicked block.
        place(player, kind, e.pos, e.face ?: Direction.UP)
      } catch (ex: Exception) {
        log.error("Placing furniture failed", ex)
      }
      e.isCanceled = true
      e.cancellationResult = InteractionResult.SUCCESS
    }

    // Use: right-click on the hitbox; only the main hand acts, but both hands' clicks are consumed.
    Events.on(PlayerInteractEvent.EntityInteract::class.java, EventPriority.HIGH, false) { e ->
      val player = e.entity as? ServerPlayer ?: return@on
      val hitbox = e.target as? Interaction ?: return@on
      val piece = pieceOf(hitbox) ?: return@on
      // The event fires once per hand. Acting only on the main hand stops a door from toggling
      // twice per click.
      if (e.hand == InteractionHand.MAIN_HAND) use(player, hitbox, piece)
      e.isCanceled = true
      e.cancellationResult = InteractionResult.SUCCESS
    }

    // Pickup: a left-click on the hitbox.
    Events.on(AttackEntityEvent::class.java, EventPriority.NORMAL, false) { e ->
      val player = e.entity as? ServerPlayer ?: return@on
      val hitbox = e.target as? Interaction ?: return@on
      val piece = pieceOf(hitbox) ?: return@on
      pickUp(player, hitbox, piece)
      // Cancelling stops the attack from going on to vanilla handling once the piece is picked up.
      e.isCanceled = true
    }

    // When someone gets off a seat, remove its armor stand a tick later.
    Events.on(EntityMountEvent::class.java, EventPriority.LOWEST, false) { e ->
      val seat = e.entityBeingMounted ?: return@on
      // The armor stand is discarded a tick after the event, and only if it is still alive, since
      // it may already be gone by then.
      if (e.isDismounting && isSeat(seat)) Tasks.later(1) { if (seat.isAlive) seat.discard() }
    }

    // Breaking a solid piece's barrier block takes the rest of the piece with it.
    Events.on(BlockEvent.BreakEvent::class.java, EventPriority.LOWEST, false) { e ->
      if (e.isCanceled || !e.state.`is`(Blocks.BARRIER)) return@on
      val level = e.level as? ServerLevel ?: return@on
      val pos = e.pos
      val hitbox =
        level
          .getEntitiesOfClass(Interaction::class.java, AABB(pos).inflate(0.1)) { pieceOf(it) != null }
          .firstOrNull() ?: return@on
      // The filter above already matched pieceOf for this hitbox, so the second call is non-null.
      removePiece(level, hitbox, pieceOf(hitbox)!!)
    }

    // Seats saved with a chunk are stale; don't let them back in when it loads.
    Events.on(EntityJoinLevelEvent::class.java, EventPriority.NORMAL, false) { e ->
      if (e.loadedFromDisk() && isSeat(e.entity)) e.isCanceled = true
    }
  }
}
