package dev.decimated.server.game

import dev.decimated.corpse.CorpseContent
import dev.decimated.corpse.CorpseEntity
import dev.decimated.gear.BackpackItem
import dev.decimated.gear.PlateCarrierItem
import dev.decimated.server.core.Events
import dev.decimated.server.core.Items
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.SharedChest
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db

import java.time.Instant
import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.ResolvableProfile
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent
import net.neoforged.neoforge.event.level.ChunkEvent
import net.neoforged.neoforge.event.level.PistonEvent

import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.update

@Suppress("UNUSED_VARIABLE")
private val unusedComponents: DataComponentType<ResolvableProfile> = DataComponents.PROFILE

/**
 * When a player dies, their inventory goes into a grave instead of spilling onto the ground.
 *
 * A [CorpseEntity] is left at the grave wearing the player's gear. Anyone can loot the grave
 * through one shared menu, from the body or from the head block; shift-clicking takes
 * everything at once. An emptied grave is removed, and every grave decays after an hour.
 *
 * When the database is offline or there is no room for the grave, the items drop normally
 * instead, and the log records why.
 */
object Graves {
    private val log = Log("Graves")

    /**
     * One hour.
     */
    private const val LIFETIME_MS = 60L * 60L * 1000L

    /** How many blocks up from the death spot a grave may be placed. */
    private const val MAX_RISE = 5

    /**
     * key is keyOf of the grave's own position. Item slots are menu slots, not inventory indexes.
     */
    class Grave(val key: String, val world: String, val x: Int, val y: Int, val z: Int,
                val ownerName: String, var items: List<Items.Stored>, val expiresAt: Long) {
        /** The shared loot menu. One per grave, so everyone looting sees the same thing. */
        var menu: SharedChest? = null
    }

    /**
     * Keyed by keyOf(world, x, y, z).
     */
    private val graves = HashMap<String, Grave>()

    /** True only once the database has answered. Until then we cannot tell a missing key from an unloaded one. */
    private var loadedFromDb = false

    /** Where a player inventory slot goes in a 6-row chest menu. */
    private fun menuSlotFor(index: Int): Int = when {
        // Hotbar 0-8 goes to 18-26 and the main inventory 9-35 to 27-53. Armor 36-39 (feet to
        // head) goes to 3-0 and the off hand 40 to 4. So the top row reads head, chest, legs,
        // feet, off hand. Any index above 40 throws.
        index < 36 -> 18 + index
        else -> mapOf(36 to 3, 37 to 2, 38 to 1, 39 to 0, 40 to 4).getValue(index)
    }

    private fun keyOf(world: String, x: Int, y: Int, z: Int) = "$world:$x,$y,$z"

    /** The grave here, if any. Cheap enough to ask about every block interaction. */
    fun at(level: ServerLevel, pos: BlockPos): Grave? {
        // The empty-map and block checks come before building the key string.
        if (graves.isEmpty() || !level.getBlockState(pos).`is`(Blocks.PLAYER_HEAD)) return null
        return graves[keyOf(Server.levelName(level), pos.x, pos.y, pos.z)]
    }

    fun any(): Boolean = graves.isNotEmpty()

    /** Where one of a player's graves is and when it decays. */
    data class Marker(val world: String, val x: Int, val y: Int, val z: Int, val expiresAt: Long)

    /**
     * Matched by owner name, not uuid.
     */
    fun of(name: String): List<Marker> = graves.values.filter { it.ownerName == name }
        .map { Marker(it.world, it.x, it.y, it.z, it.expiresAt) }

    /**
     * Finds a free block for the grave, starting at the death spot. If that block is taken,
     * it tries up to [MAX_RISE] blocks higher.
     */
    private fun findSpot(level: ServerLevel, pos: BlockPos): BlockPos? {
        // Clamped to the build range. The loop end is exclusive: a death at y 64 tries 64 through
        // 68.
        val startY = maxOf(pos.y, level.minBuildHeight)
        val endY = minOf(startY + MAX_RISE, level.maxBuildHeight)
        for (y in startY until endY) {
            val candidate = BlockPos(pos.x, y, pos.z)
            if (!level.getBlockState(candidate).canBeReplaced()) continue
            // A replaceable block that already holds a grave is skipped.
            if (graves.containsKey(keyOf(Server.levelName(level), candidate.x, candidate.y, candidate.z))) continue
            return candidate
        }
        return null
    }

    /**
     * Moves the player's items into a new grave. Returns true when the items
     * were taken off the player; false means they drop normally as vanilla would.
     */
    fun create(player: ServerPlayer): Boolean {
        val inventory = player.inventory

        // Indexes 0-40 are the 36 main slots, 4 armor slots and the off hand.
        val items = (0 until 41).mapNotNull { index ->
            val stack = inventory.getItem(index)
            if (stack.isEmpty) null else Items.Stored(menuSlotFor(index), Items.toJson(stack))
        }
        // An empty inventory leaves no grave.
        if (items.isEmpty()) return false

        // Checked before anything is cleared, so an offline database never costs the player items.
        if (!Db.ready) {
            log.warn("Database offline: ${player.getPlayerName()} drops their items normally instead of leaving a grave")
            return false
        }

        val level = player.serverLevel()
        val center = player.blockPosition()
        val spot = findSpot(level, center)
        if (spot == null) {
            log.warn("No room for ${player.getPlayerName()}'s grave, so their items drop normally")
            return false
        }

        // Remembered so the body holds the same item in its main hand.
        val heldSlot = menuSlotFor(inventory.selected)
        // Cleared only after every path that returns false has passed.
        inventory.clearContent()

        val world = Server.levelName(level)
        val grave = Grave(keyOf(world, spot.x, spot.y, spot.z), world, spot.x, spot.y, spot.z,
            player.getPlayerName(), items, System.currentTimeMillis() + LIFETIME_MS)
        // The grave is live in memory before Db.later writes its row.
        graves[grave.key] = grave
        level.setBlock(spot, Blocks.PLAYER_HEAD.defaultBlockState(), Block.UPDATE_ALL)

        // The body lies at the grave, gear on, facing the way the player was facing.
        val body = CorpseEntity(CorpseContent.CORPSE.get(), level)
        body.moveTo(spot.x + 0.5, spot.y.toDouble(), spot.z + 0.5, player.getYRot(), 0f)
        body.graveKey = grave.key
        body.heldSlot = heldSlot
        body.owner = player.getUUID()
        body.setOwnerName(player.getPlayerName())
        dress(body, items)
        level.addFreshEntity(body)

        log.info("${player.getPlayerName()} left a grave at ${grave.key} with ${items.size} item stack(s)")

        // Taken as a string before the database lambda.
        val owner = player.getUuidString()
        Db.later("Saving a new grave") { db ->
            db.insert(dev.decimated.server.db.Graves) {
                set(it.key, grave.key)
                set(it.world, world)
                set(it.x, grave.x)
                set(it.y, grave.y)
                set(it.z, grave.z)
                set(it.ownerUuid, UUID.fromString(owner))
                set(it.ownerName, grave.ownerName)
                set(it.items, Items.storedToJson(items))
                set(it.expiresAt, Instant.ofEpochMilli(grave.expiresAt))
            }
        }
        return true
    }

    // ---- the body --------------------------------------------------------------------

    /** The bodies near this grave that belong to it; none while its chunk is unloaded. */
    private fun corpsesOf(grave: Grave): List<CorpseEntity> {
        val level = Server.level(grave.world) ?: return emptyList()
        // Never loads a chunk just to find bodies.
        if (!loaded(grave)) return emptyList()
        // Bodies are searched within 4 blocks of the head and matched by graveKey.
        val around = AABB(BlockPos(grave.x, grave.y, grave.z)).inflate(4.0)
        return level.getEntities(CorpseContent.CORPSE.get(), around) { it.graveKey == grave.key }
    }

    /**
     * Puts the stored inventory on the body, in the slots a player would have seen it in.
     * Run again on every save, so the body never shows gear that has since been taken.
     */
    private fun dress(body: CorpseEntity, items: List<Items.Stored>) {
        // Keyed by menu slot; equipment sits in slots 0-4.
        val bySlot = items.associate { it.slot to it.json }
        body.setItemSlot(EquipmentSlot.HEAD, dressAt(bySlot, 0))
        body.setItemSlot(EquipmentSlot.CHEST, dressAt(bySlot, 1))
        body.setItemSlot(EquipmentSlot.LEGS, dressAt(bySlot, 2))
        body.setItemSlot(EquipmentSlot.FEET, dressAt(bySlot, 3))
        body.setItemSlot(EquipmentSlot.OFFHAND, dressAt(bySlot, 4))
        // heldSlot is a menu slot; a negative value means the body holds nothing.
        body.setItemSlot(EquipmentSlot.MAINHAND,
            if (body.heldSlot >= 0) dressAt(bySlot, body.heldSlot) else ItemStack.EMPTY)

        // The first plate carrier and backpack found anywhere in the items are shown on the body.
        val stacks = items.map { Items.fromJson(it.json) }
        // Taken from any slot, worn or not.
        body.plate = stacks.firstOrNull { it.item is PlateCarrierItem } ?: ItemStack.EMPTY
        body.backpack = stacks.firstOrNull { it.item is BackpackItem } ?: ItemStack.EMPTY
    }

    private fun dressAt(bySlot: Map<Int, String>, slot: Int): ItemStack =
        bySlot[slot]?.let { Items.fromJson(it) } ?: ItemStack.EMPTY

    // ---- the menu --------------------------------------------------------------------

    private fun menuOf(grave: Grave): SharedChest = grave.menu ?: SharedChest(
        rows = 6,
        title = "&8${grave.ownerName}'s belongings",
        changed = { save(grave) },
        closed = {
            save(grave)
            grave.menu = null
            // Nothing left: the grave goes.
            if (grave.items.isEmpty()) remove(grave, "was emptied")
        },
    ).also { menu ->
        menu.fill { inv -> for (it in grave.items) inv.setItem(it.slot, Items.fromJson(it.json)) }
        // Cached on the grave, so every later open shares this menu until its last close clears
        // it.
        grave.menu = menu
    }

    // ---- looting ----------------------------------------------------------------------

    /** Opens the menu. The grave stays put for everyone until it empties. */
    fun open(player: ServerPlayer, grave: Grave) {
        menuOf(grave).open(player)
    }

    /** Takes every item at once: gear onto empty equipment slots, the rest into the player's inventory. */
    fun lootAll(player: ServerPlayer, grave: Grave) {
        val menu = menuOf(grave)
        val container = menu.container
        var took = 0
        var stuck = 0

        // Walks every slot, all 54 in a 6-row menu.
        for (i in 0 until container.containerSize) {
            val stack = container.getItem(i)
            if (stack.isEmpty) continue

            // Gear goes onto an empty equipment slot instead of into the inventory.
            val equip = EQUIPMENT[i]
            // EQUIPMENT is keyed by menu slots 0-4. A piece goes on only when the player's
            // matching slot is empty; otherwise it goes into the inventory.
            if (equip != null && player.getItemBySlot(equip).isEmpty) {
                player.setItemSlot(equip, stack.copy())
                container.setItem(i, ItemStack.EMPTY)
                took++
                continue
            }

            // inventory.add shrinks the stack it is given by what fits, so leftover ends up
            // holding what didn't fit.
            val leftover = stack.copy()
            player.inventory.add(leftover)
            container.setItem(i, if (leftover.isEmpty) ItemStack.EMPTY else leftover)
            if (leftover.isEmpty) took++ else stuck++
        }

        // Saved once, after the whole loop.
        save(grave)
        notice(player, if (stuck > 0) "&eYour inventory is full. $stuck stack(s) are still on the body."
        else "&aYou took everything from ${grave.ownerName}'s body.")
        log.debug("${player.getPlayerName()} looted all of ${grave.ownerName}'s grave ($took taken, $stuck left)")

        // Nobody else is looting it: drop the menu now rather than leaving an empty grave.
        if (menu.viewerCount == 0) {
            // While others are still viewing, the menu's closed hook removes the grave later.
            grave.menu = null
            if (grave.items.isEmpty()) remove(grave, "was emptied")
        }
    }

    /**
     * Keeps everything mirrored from the menu: the stored items, the body's visible gear,
     * and the database. Run from the menu's change hook, so looting is saved one click at a time.
     */
    private fun save(grave: Grave) {
        // Does nothing without a menu; lootAll's call relies on menuOf having just set one.
        val menu = grave.menu ?: return
        // The stored list is rebuilt from the container each time, so it always matches what
        // viewers see.
        grave.items = Items.store(menu.container)
        for (body in corpsesOf(grave)) dress(body, grave.items)

        val json = Items.storedToJson(grave.items)
        // The whole item list is rewritten on every save.
        Db.later("Saving grave loot") { db ->
            db.update(dev.decimated.server.db.Graves) {
                set(it.items, json)
                where { it.key eq grave.key }
            }
        }
    }

    /**
     * Takes the grave out of the world: closes its menu, removes the head and body,
     * and deletes it from memory and the database.
     */
    private fun remove(grave: Grave, reason: String) {
        grave.menu?.closeAll()
        grave.menu = null

        val level = Server.level(grave.world)
        val pos = BlockPos(grave.x, grave.y, grave.z)
        // Only a player head is removed, so a block placed there since stays.
        if (level != null && level.getBlockState(pos).`is`(Blocks.PLAYER_HEAD)) {
            level.removeBlock(pos, false)
        }
        // Bodies are discarded only while the chunk is loaded.
        for (body in corpsesOf(grave)) body.discard()

        graves.remove(grave.key)
        Db.later("Deleting a grave") { db ->
            db.delete(dev.decimated.server.db.Graves) { it.key eq grave.key }
        }
        log.info("${grave.ownerName}'s grave $reason")
    }

    /** Whether the chunk holding the grave is loaded. */
    private fun loaded(grave: Grave): Boolean {
        val level = Server.level(grave.world)
        // shr 4 turns a block coordinate into a chunk coordinate. hasChunk doesn't load the chunk.
        return level != null && level.hasChunk(grave.x shr 4, grave.z shr 4)
    }

    fun removeExpired() {
        val now = System.currentTimeMillis()
        for (grave in graves.values.toList()) {
            // An expired grave in an unloaded chunk waits for its chunk to load.
            if (grave.expiresAt <= now && loaded(grave)) remove(grave, "decayed")
        }
    }

    // ---- lifecycle --------------------------------------------------------------------

    private fun load() {
        // A null result returns early and leaves loadedFromDb false.
        val loaded = Db.now("Loading graves") { db ->
            db.from(dev.decimated.server.db.Graves).select().map { row ->
                Grave(row[dev.decimated.server.db.Graves.key]!!, row[dev.decimated.server.db.Graves.world]!!,
                    row[dev.decimated.server.db.Graves.x]!!, row[dev.decimated.server.db.Graves.y]!!, row[dev.decimated.server.db.Graves.z]!!,
                    row[dev.decimated.server.db.Graves.ownerName] ?: "?", Items.storedFromJson(row[dev.decimated.server.db.Graves.items]),
                    row[dev.decimated.server.db.Graves.expiresAt]?.toEpochMilli() ?: 0L)
            }
        } ?: return
        // putIfAbsent keeps any grave created in memory before the load finished.
        for (grave in loaded) graves.putIfAbsent(grave.key, grave)
        loadedFromDb = true
        log.info("Loaded ${loaded.size} grave(s)")
    }

    fun start() {
        load()

        // From here on the loaded set is authoritative, and a body with no grave is a leftover.
        CorpseEntity.graveExists = { key -> !loadedFromDb || graves.containsKey(key) }
        CorpseEntity.onUse = { player, body ->
            val grave = graves[body.graveKey]
            if (grave == null) notice(player, "&7There's nothing left on this body.")
            else if (player.isShiftKeyDown) lootAll(player, grave) else open(player, grave)
        }

        // Right-clicking the head opens it; shift-right-click takes everything.
        Events.on(PlayerInteractEvent.RightClickBlock::class.java, EventPriority.HIGH) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            // Cheap early-out while there are no graves.
            if (!any()) return@on
            val level = player.serverLevel()
            val grave = at(level, e.pos) ?: return@on

            // Cancelled for both hands so nothing else happens; only the main hand loots.
            e.isCanceled = true
            // Cancelled for the off hand too, so it can't place or use something on the head.
            e.cancellationResult = InteractionResult.SUCCESS
            if (e.hand != InteractionHand.MAIN_HAND) return@on

            if (player.isShiftKeyDown) lootAll(player, grave) else open(player, grave)
        }

        // Grave heads can't be broken.
        Events.on(BlockEvent.BreakEvent::class.java, EventPriority.HIGH) { e ->
            val level = e.level as? ServerLevel ?: return@on
            // Only grave heads are protected; other breaks pass through.
            at(level, e.pos) ?: return@on
            (e.player as? ServerPlayer)?.let { tell(it, "&7Loot it instead: right-click the head.") }
            e.isCanceled = true
        }

        // Pistons may not push or destroy a grave head.
        Events.on(PistonEvent.Pre::class.java, EventPriority.HIGH) { e ->
            if (!any()) return@on
            val level = e.level as? ServerLevel ?: return@on
            val helper = e.structureHelper ?: return@on
            // An unresolved move is left alone.
            if (!helper.resolve()) return@on
            val moved = helper.toPush + helper.toDestroy
            if (moved.any { at(level, it) != null }) e.isCanceled = true
        }

        // A grave that timed out in an unloaded chunk gets cleaned up as soon as its chunk
        // loads again, instead of waiting for the next sweep.
        Events.on(ChunkEvent.Load::class.java, EventPriority.NORMAL) { e ->
            if (!any() || e.level.isClientSide) return@on

            val chunk = e.chunk.pos
            val now = System.currentTimeMillis()
            val expired = graves.values.filter {
                it.expiresAt <= now && (it.x shr 4) == chunk.x && (it.z shr 4) == chunk.z
            }

            if (expired.isNotEmpty()) {
                // Delayed one tick. The grave is re-checked, since another path may have removed
                // it in the meantime.
                Tasks.later(1) {
                    for (grave in expired) if (grave.key in graves && loaded(grave)) remove(grave, "decayed")
                }
            }
        }

        // Swept every minute.
        Tasks.repeat("Grave decay", Time.minutes(1)) { removeExpired() }
    }

    fun stop() {
        CorpseEntity.onUse = null
        CorpseEntity.graveExists = null

        // Reset so a later start treats bodies as unknown until load succeeds again.
        loadedFromDb = false

        // Graves stay in memory; only their open menus are closed.
        for (grave in graves.values) grave.menu?.closeAll()
    }

    /**
     * Keys are the menu slots that menuSlotFor gives inventory indexes 36-40.
     */
    private val EQUIPMENT = mapOf(0 to EquipmentSlot.HEAD, 1 to EquipmentSlot.CHEST,
        2 to EquipmentSlot.LEGS, 3 to EquipmentSlot.FEET, 4 to EquipmentSlot.OFFHAND)
}
