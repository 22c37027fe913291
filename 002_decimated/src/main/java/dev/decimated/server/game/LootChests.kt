/*
 * Keeps a registry of admin-placed loot crates in memory, mirrored to a database table, and serves
 * each crate's contents through one shared menu. start loads the rows asynchronously, then
 * registers block-click, entity-click and block-break handlers and a once-a-minute sweep. place,
 * remove, cleanup and the admin helpers change the registry, the world's barrier blocks, the
 * tagged model entities and the table rows together. Opening a crate rolls fresh loot once the
 * refill interval has passed, and every menu edit is written back to the crate's row. stop flushes
 * all contents in one batch.
 */
package dev.decimated.server.game

import com.google.gson.JsonObject
import dev.decimated.items.DecimatedItems
import dev.decimated.server.core.Events
import dev.decimated.server.core.Items
import dev.decimated.server.core.Log
import dev.decimated.server.core.Perms
import dev.decimated.server.core.Server
import dev.decimated.server.core.SharedChest
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import dev.decimated.server.db.LootChests as LootChestTable
import dev.decimated.server.web.LinkServer
import java.time.Instant
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.Entity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
import net.neoforged.neoforge.event.level.BlockEvent
import org.ktorm.dsl.batchUpdate
import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.mapNotNull
import org.ktorm.dsl.select
import org.ktorm.dsl.update
import kotlin.math.roundToInt

/** World loot chests: admin-placed, category-tagged, with a live shared menu. */
object LootChests {
    private val log = Log("LootChests")

    /**
     * In-memory record of one registered crate. key comes from key() and doubles as the row key
     * and the suffix of model entity tags. lastFilled null means the next open rolls loot. items
     * holds slots 0 to 26 as stored JSON. While a menu exists, its container is the live copy, and
     * contents and openChest read it first.
     */
    class Chest(
        val key: String,               // "world:x,y,z"
        val world: String,
        val x: Int,
        val y: Int,
        val z: Int,
        val category: String,
        var lastFilled: Long?,          // millis
        val yaw: Float,
        var model: String?,
        var items: List<Items.Stored>  // the live menu's saved contents (filled on load)
    ) {
        // Non-null from menu() creating it until the closed callback, remove, forget or stop
        // clears it.
        var menu: SharedChest? = null
    }

    /**
     * Keyed by crate key. Insertion order follows load and placement order, which is the order
     * all() and summary() see.
     */
    private val chests = linkedMapOf<String, Chest>()
    // Map any vehicle part position back to its chest key.
    private val vehicleParts = HashMap<String, String>()
    /**
     * For each crate key, the UUID strings of players who already earned quest progress since the
     * last roll. roll, forget and remove drop the entry, so each player counts once per fill.
     */
    private val countedSinceRefill = HashMap<String, MutableSet<String>>()
    /**
     * Set when the initial load finishes and reset by stop. place refuses until then, so a crate
     * added early can't be wiped by the chests.clear() in the load callback.
     */
    private var loadedFromDatabase = false

    /**
     * For example, world "w" at 10,64,-3 gives "w:10,64,-3".
     */
    private fun key(world: String, x: Int, y: Int, z: Int) = "$world:$x,$y,$z"

    /**
     * Splits at the last colon, so a world name that contains colons still parses: "a:b:1,2,-3"
     * gives world "a:b" and BlockPos(1,2,-3). Returns null for a blank world, a count of parts
     * other than three, or any non-integer part such as "w:1,x,3". The third element is the input
     * key as given.
     */
    private fun parseKey(key: String): Triple<String, BlockPos, String>? {
        val world = key.substringBeforeLast(':')
        val parts = key.substringAfterLast(':', "").split(',')
        if (world.isBlank() || parts.size != 3) return null
        val coords = parts.mapNotNull(String::toIntOrNull)
        if (coords.size != 3) return null
        return Triple(world, BlockPos(coords[0], coords[1], coords[2]), key)
    }

    /**
     * Crates with no stored model use "general".
     */
    private fun model(chest: Chest): String = chest.model ?: "general"

    /**
     * The block positions the crate occupies, derived from model, anchor and yaw. They are used
     * for room checks, barrier placement and removal.
     */
    private fun footprint(chest: Chest): List<BlockPos> =
        LootModels.footprint(model(chest), BlockPos(chest.x, chest.y, chest.z), chest.yaw)

    /**
     * Model entities carry this tag. The click handler, atLook and cleanup strip the
     * "decimated_lootchest:" prefix to recover the crate key.
     */
    private fun tag(chest: Chest) = "decimated_lootchest:${chest.key}"

    /**
     * Only vehicle models are indexed. Each footprint position other than the anchor maps back to
     * the crate key, so at() resolves clicks on any part. For other models only the anchor
     * resolves.
     */
    private fun indexParts(chest: Chest) {
        if (!LootModels.isVehicle(model(chest))) return
        footprint(chest).forEach { pos ->
            val mapped = key(chest.world, pos.x, pos.y, pos.z)
            if (mapped != chest.key) vehicleParts[mapped] = chest.key
        }
    }

    /**
     * Scans the whole map, because entries are keyed by part position rather than by crate.
     */
    private fun unindexParts(chest: Chest) {
        vehicleParts.entries.removeIf { it.value == chest.key }
    }

    /**
     * Tries the anchor key first, then the vehicle-part index, and returns null when neither
     * matches.
     */
    private fun at(level: ServerLevel, pos: BlockPos): Chest? {
        val direct = chests[key(Server.levelName(level), pos.x, pos.y, pos.z)]
        if (direct != null) return direct
        val mapped = vehicleParts[key(Server.levelName(level), pos.x, pos.y, pos.z)] ?: return null
        return chests[mapped]
    }

    /**
     * Places the model at the block's horizontal centre and at its bottom face.
     */
    private fun spawnModel(chest: Chest, level: ServerLevel) {
        LootModels.spawn(
            level,
            chest.x + 0.5,
            chest.y.toDouble(),
            chest.z + 0.5,
            chest.yaw,
            model(chest),
            tag(chest)
        )
    }

    /**
     * Searches around the block centre within the model's vehicle radius and removes only entities
     * carrying this crate's tag.
     */
    private fun removeModel(chest: Chest, level: ServerLevel) {
        LootModels.removeTagged(
            level,
            chest.x + 0.5,
            chest.y + 0.5,
            chest.z + 0.5,
            LootModels.vehicleRadius(model(chest)),
            tag(chest)
        )
    }

    /**
     * Used by sweep when the anchor block is neither a chest nor a barrier. Unlike remove, it
     * leaves world blocks alone. It returns at once if the key is no longer registered, so a
     * second call does nothing.
     */
    private fun forget(chest: Chest, reason: String) {
        if (chests.remove(chest.key) == null) return
        unindexParts(chest)
        chest.menu?.let {
            chest.items = Items.store(it.container)
            it.closeAll()
            chest.menu = null
        }
        // If the world isn't loaded, the model entities stay in place.
        Server.level(chest.world)?.let { removeModel(chest, it) }
        countedSinceRefill.remove(chest.key)
        // The registry change is immediate, but the row delete is only queued.
        Db.later("Deleting loot chest ${chest.key}") { db ->
            db.delete(LootChestTable) { it.key eq chest.key }
        }
        log.info("Loot chest at ${chest.key} $reason, so it was removed")
    }

    /**
     * Turns a vanilla chest at the anchor into a barrier-and-model crate. It returns early unless
     * the anchor is a chest with a container. Only slots 0 to 26 are copied into items, and then
     * the container is emptied, so the contents live only in items.
     */
    private fun convertLegacy(chest: Chest, level: ServerLevel) {
        val pos = BlockPos(chest.x, chest.y, chest.z)
        if (!level.getBlockState(pos).`is`(Blocks.CHEST)) return
        val container = level.getBlockEntity(pos) as? net.minecraft.world.Container ?: return
        chest.items = Items.store(container).filter { it.slot in 0 until 27 }
        container.clearContent()
        // The anchor is always replaced; other footprint cells are replaced only when replaceable,
        // so existing solid blocks are kept.
        footprint(chest).forEach { part ->
            if (part == pos || level.getBlockState(part).canBeReplaced()) {
                level.setBlockAndUpdate(part, Blocks.BARRIER.defaultBlockState())
            }
        }
        spawnModel(chest, level)
        // Writes the copied items and model so the converted crate survives a restart.
        save(chest)
        log.info("Converted the ${chest.category} loot chest at ${chest.key} into a crate")
    }

    fun start() {
        // The first lambda reads every row and the second receives the resulting list. Rows whose
        // key fails parseKey are dropped. A missing yaw becomes 0, and a missing model is derived
        // from the category and its loot table's model.
        Db.async("Loading loot chests", { db ->
            db.from(LootChestTable)
                .select()
                .mapNotNull { row ->
                    val storedKey = row[LootChestTable.key]!!
                    val parsed = parseKey(storedKey) ?: return@mapNotNull null
                    val (world, pos, canonicalKey) = parsed
                    val category = row[LootChestTable.category].orEmpty()
                    Chest(
                        canonicalKey,
                        world,
                        pos.x,
                        pos.y,
                        pos.z,
                        category,
                        row[LootChestTable.lastFilled]?.toEpochMilli(),
                        row[LootChestTable.yaw] ?: 0f,
                        row[LootChestTable.model] ?: LootModels.modelForCategory(
                            row[LootChestTable.category].orEmpty(),
                            row[LootChestTable.category]?.let { Economy.data.lootTables[it]?.model }
                        ),
                        Items.storedFromJson(row[LootChestTable.items])
                    )
                }
        }, { loaded ->
            chests.clear()
            // Replaces the registry wholesale and rebuilds the part index. It then sweeps at once,
            // so legacy chests convert and crates with missing anchors are dropped without waiting
            // a minute.
            vehicleParts.clear()
            loaded.forEach {
                chests[it.key] = it
                indexParts(it)
            }
            loadedFromDatabase = true
            log.info("Loaded ${loaded.size} loot chest(s)")
            sweep()
        })

        // Any player can open crates, including legacy chest blocks.
        // Breaking them is admin-only.
        Events.on(PlayerInteractEvent.RightClickBlock::class.java, priority = EventPriority.LOW) { e ->
            if (e.hand != InteractionHand.MAIN_HAND) return@on
            val player = e.entity as? ServerPlayer ?: return@on
            val stateAtClick = player.serverLevel().getBlockState(e.pos)
            // Only chest and barrier blocks can be crate anchors or parts, so this cheap check
            // runs before the map lookup.
            if (!stateAtClick.`is`(Blocks.CHEST) && !stateAtClick.`is`(Blocks.BARRIER)) return@on
            val blockWorld = player.serverLevel()
            val clickedChest = at(blockWorld, e.pos) ?: return@on
            // Cancelling stops vanilla handling, such as a legacy chest opening its own inventory.
            e.isCanceled = true
            e.cancellationResult = InteractionResult.SUCCESS
            // A legacy chest is converted before opening, so its loot comes from items rather than
            // the block.
            if (stateAtClick.`is`(Blocks.CHEST)) convertLegacy(clickedChest, blockWorld)
            openChest(player, clickedChest)
        }

        // Crate models are tagged entities; clicking one opens the crate it belongs to.
        Events.on(PlayerInteractEvent.EntityInteract::class.java, priority = EventPriority.LOW) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            // Entities without the crate tag, or with the tag of an unregistered key, are left to
            // normal handling.
            val key = e.target.tags.firstOrNull { it.startsWith("decimated_lootchest:") }
                ?.removePrefix("decimated_lootchest:") ?: return@on
            val chest = chests[key] ?: return@on
            e.isCanceled = true
            e.cancellationResult = InteractionResult.SUCCESS
            openChest(player, chest)
        }

        // Only admins can break a crate; breaking it unregisters the crate.
        Events.on(BlockEvent.BreakEvent::class.java, priority = EventPriority.HIGH) { e ->
            val level = e.level as? ServerLevel ?: return@on
            // The same anchor-or-part check as the click handler, applied before the permission
            // test.
            val blockState = level.getBlockState(e.pos)
            if (!blockState.`is`(Blocks.CHEST) && !blockState.`is`(Blocks.BARRIER)) return@on
            val target = at(level, e.pos) ?: return@on
            val player = e.player as? ServerPlayer
            // Breaks by non-players or non-admins are cancelled; only a player is told why.
            if (player == null || !Perms.has(player, Perms.ADMIN)) {
                e.isCanceled = true
                if (player != null) tell(player, "&cOnly admins can break loot crates.")
                return@on
            }
            // A legacy chest is emptied first so that breaking it doesn't drop the crate's items.
            if (blockState.`is`(Blocks.CHEST)) {
                (level.getBlockEntity(e.pos) as? net.minecraft.world.Container)?.clearContent()
            }
            // preserve leaves the broken block to the ongoing break event; removeBlock=false
            // spares other chest blocks.
            remove(target, removeBlock = false, preserve = e.pos)
            tell(player, "&7Loot crate removed.")
        }

        // Once a minute: repair crate models and drop crates whose anchor block is gone.
        Tasks.repeat("Loot chest sweep", Time.minutes(1)) { sweep() }
    }

    /**
     * Iterates a copy because forget removes entries from chests. Crates in unloaded worlds or
     * chunks are skipped rather than forgotten. shr 4 turns block coordinates into chunk
     * coordinates, for example x=-3 into chunk -1.
     */
    private fun sweep() {
        chests.values.toList().forEach { chest ->
            val level = Server.level(chest.world) ?: return@forEach
            if (!level.hasChunk(chest.x shr 4, chest.z shr 4)) return@forEach
            val pos = BlockPos(chest.x, chest.y, chest.z)
            val state = level.getBlockState(pos)
            when {
                // A chest anchor is converted and a barrier anchor is checked for its model;
                // anything else means the crate is gone.
                state.`is`(Blocks.CHEST) -> convertLegacy(chest, level)
                state.`is`(Blocks.BARRIER) -> {
                    val models = LootModels.tagged(
                        level,
                        chest.x + 0.5,
                        chest.y + 0.5,
                        chest.z + 0.5,
                        LootModels.vehicleRadius(model(chest)),
                        tag(chest)
                    )
                    // Fewer than two tagged entities around the crate counts as a broken model,
                    // which is removed and respawned.
                    if (models.size < 2) {
                        removeModel(chest, level)
                        spawnModel(chest, level)
                    } else if (LootModels.isVehicle(model(chest)) &&
                        models.none { it.tags.contains("decimated_vehicle_x1.5") }
                    ) {
                        // A vehicle with no entity tagged "decimated_vehicle_x1.5" is rebuilt:
                        // barriers go into replaceable cells that lack them, then the model is
                        // respawned.
                        footprint(chest).forEach { part ->
                            if (!level.getBlockState(part).`is`(Blocks.BARRIER) &&
                                level.getBlockState(part).canBeReplaced()
                            ) {
                                level.setBlockAndUpdate(part, Blocks.BARRIER.defaultBlockState())
                            }
                        }
                        removeModel(chest, level)
                        spawnModel(chest, level)
                        log.info("Made the ${chest.category} vehicle at ${chest.key} bigger")
                    }
                }
                else -> forget(chest, "is gone")
            }
        }
    }

    /**
     * Sorted so error messages list categories in a stable order.
     */
    fun categories(): List<String> = Economy.data.lootTables.keys.sorted()

    /**
     * Built lazily and shared by every viewer. It has three rows and is filled from items, keeping
     * slots 0 to 26. The changed callback saves every edit. The closed callback saves too and
     * drops the menu, so the next open rebuilds it from items.
     */
    private fun menu(chest: Chest): SharedChest {
        chest.menu?.let { return it }
        val table = Economy.data.lootTables[chest.category]
        val title = table?.name ?: "&8Supplies"
        val m = SharedChest(3, title, changed = { saveMenu(chest, it) }, closed = {
            saveMenu(chest, it)
            chest.menu = null
            if (chest.items.isEmpty()) save(chest)
        })
        m.fill { c ->
            chest.items.forEach { if (it.slot in 0 until 27) c.setItem(it.slot, Items.fromJson(it.json)) }
        }
        chest.menu = m
        return m
    }

    /**
     * Snapshots the container into items and queues a row update. This runs on every change, so
     * each edit costs one queued database write.
     */
    private fun saveMenu(chest: Chest, m: SharedChest) {
        chest.items = Items.store(m.container)
        save(chest)
    }

    /**
     * Values are captured now and the update is queued. It only updates, so the crate must already
     * have a row from insert or load. A null lastFilled is stored as NULL, which makes the next
     * open roll.
     */
    private fun save(chest: Chest) {
        val json = Items.storedToJson(chest.items)
        val filled = chest.lastFilled?.let { Instant.ofEpochMilli(it) }
        Db.later("Saving loot chest ${chest.key}") { db ->
            db.update(LootChestTable) {
                set(it.lastFilled, filled)
                set(it.items, json)
                set(it.yaw, chest.yaw)
                set(it.model, chest.model)
                where { it.key eq chest.key }
            }
        }
    }

    /**
     * Returns 0 and changes nothing when the category has no loot table. Otherwise each rolled
     * stack takes a random free slot from 0 to 26, and a stack is skipped when Util.pick returns
     * null. The result replaces the previous contents, resets the refill time and the counted
     * players, refreshes an open menu in place, and is saved.
     */
    private fun roll(chest: Chest): Int {
        val table = Economy.data.lootTables[chest.category] ?: return 0
        val free = (0 until 27).toMutableList()
        val items = Economy.rollLoot(table.rolls).mapNotNull { stack ->
            val slot = Util.pick(free) ?: return@mapNotNull null
            free.remove(slot)
            Items.Stored(slot, Items.toJson(stack))
        }
        chest.items = items
        chest.lastFilled = System.currentTimeMillis()
        countedSinceRefill.remove(chest.key)
        chest.menu?.fill { c ->
            c.clearContent()
            items.forEach { c.setItem(it.slot, Items.fromJson(it.json)) }
        }
        save(chest)
        return items.size
    }

    /**
     * A crate never filled is always due. Negative minutes clamp to 0, so a crate is due on every
     * open. With 30 minutes, every is 1,800,000 ms, so a crate filled 20 minutes ago is not due.
     */
    private fun refillDue(chest: Chest): Boolean {
        val last = chest.lastFilled ?: return true
        val every = maxOf(0, Economy.data.lootChestRefillMinutes) * 60_000L
        return System.currentTimeMillis() - last >= every
    }

    /**
     * An unconfigured category is refused outright. A due crate is rolled and then opened. A crate
     * that is not due but empty sends a "looted" message instead of opening.
     */
    private fun openChest(player: ServerPlayer, chest: Chest) {
        if (Economy.data.lootTables[chest.category] == null) {
            tell(player, "&cThis loot crate's category is no longer configured.")
            return
        }
        if (refillDue(chest)) {
            roll(chest)
        } else {
            // Counts the live menu's items when one is open, otherwise the saved items.
            val liveCount = chest.menu?.let { Items.store(it.container) }?.size ?: chest.items.size
            if (liveCount == 0) {
                // Report the empty crate and its restock time over the link server.
                val elapsed = System.currentTimeMillis() - (chest.lastFilled ?: 0L)
                // Reaching here means refillDue was false, so elapsed is less than every. With 30
                // minutes and 10 elapsed, restockMs is 1,200,000.
                val every = Economy.data.lootChestRefillMinutes * 60_000L
                val typeName = Economy.data.lootTables[chest.category]?.name ?: "Supplies"
                LinkServer.send(
                    player.uuidString,
                    "looted",
                    JsonObject().apply {
                        addProperty("name", Text.plain(typeName))
                        addProperty("restockMs", every - elapsed)
                        addProperty("refillMs", every)
                    }
                )
                return
            }
        }
        // Set.add returns false for a player already counted, so quest progress fires once per
        // player per fill.
        if (countedSinceRefill.getOrPut(chest.key) { HashSet() }.add(player.uuidString)) {
            Quests.progress(player, "loot", chest.category)
        }
        menu(chest).open(player)
    }

    private fun insert(chest: Chest, then: (Boolean) -> Unit) {
        // The new row has a null lastFilled and an empty item list. The callback gets true only
        // when exactly one row was inserted.
        Db.async("Placing loot chest ${chest.key}", { db ->
            db.insert(LootChestTable) {
                set(it.key, chest.key)
                set(it.category, chest.category)
                set(it.lastFilled, null)
                set(it.yaw, chest.yaw)
                set(it.model, chest.model)
                set(it.items, "[]")
            } == 1
        }, then)
    }

    /** Place a crate above the block the player is looking at. Calls back with null on success, else a reason. */
    fun place(player: ServerPlayer, category: String, then: (String?) -> Unit) {
        // Each check below reports its reason through then and returns without touching the world.
        if (!loadedFromDatabase) {
            then("Loot crates are still loading. Try again in a moment.")
            return
        }
        if (!Economy.data.lootTables.containsKey(category)) {
            then("Unknown category. Choose from: ${categories().joinToString(", ")}")
            return
        }
        // Reach is 6 blocks and fluids are ignored.
        val hit = player.pick(6.0, 1.0f, false) as? BlockHitResult
        if (hit == null || hit.type == net.minecraft.world.phys.HitResult.Type.MISS) {
            then("Look at a block within 6 blocks.")
            return
        }
        val level = player.serverLevel()
        // The crate sits on the block above the one hit.
        val pos = hit.blockPos.above()
        val world = Server.levelName(level)
        val chestKey = key(world, pos.x, pos.y, pos.z)
        if (chests.containsKey(chestKey)) {
            then("A loot crate is already registered there.")
            return
        }
        // Rounds to the nearest multiple of 90 after adding 180. yRot 30 gives 210/90 = 2.33,
        // which rounds to 2, so yaw is 180. yRot -100 gives 80/90 = 0.89, which rounds to 1, so
        // yaw is 90.
        val yaw = (((player.yRot + 180f) / 90f).roundToInt() * 90f)
        val draft = Chest(
            chestKey,
            world,
            pos.x,
            pos.y,
            pos.z,
            category,
            null,
            yaw,
            LootModels.modelForCategory(
                category,
                Economy.data.lootTables[category]?.model
            ),
            emptyList()
        )
        // Every footprint cell must be in a loaded chunk and replaceable. Computing the footprint
        // once keeps the pre-check, the recheck and the barrier placement on the same cells.
        val footprint = footprint(draft)
        if (footprint.any { !level.hasChunk(it.x shr 4, it.z shr 4) || !level.getBlockState(it).canBeReplaced() }) {
            then(
                if (LootModels.isVehicle(model(draft))) {
                    "There's no room for that here: it needs 5 by 3 free blocks, " +
                        "${LootModels.vehicleLayers(model(draft))} high."
                } else "There's no room above that block."
            )
            return
        }
        // Nothing in the world or the registry changes until the row exists.
        insert(draft) { saved ->
            if (!saved) {
                then("Couldn't save the loot crate. Check the server log.")
                return@insert
            }
            // The space may have been filled while the insert was running.
            if (footprint.any { !level.getBlockState(it).canBeReplaced() }) {
                // Only the row is undone, since no blocks or registry entries were added yet.
                Db.later("Removing failed loot chest placement") { db ->
                    db.delete(LootChestTable) { it.key eq chestKey }
                }
                then("The space is no longer available.")
                return@insert
            }
            // Barriers fill the whole footprint. The crate is registered, indexed and modelled,
            // then rolled at once, so it starts stocked and its lastFilled is set.
            footprint.forEach { part ->
                level.setBlockAndUpdate(part, Blocks.BARRIER.defaultBlockState())
            }
            chests[chestKey] = draft
            indexParts(draft)
            spawnModel(draft, level)
            val count = roll(draft)
            log.info("Placed a $category loot crate at $chestKey with $count item stack(s)")
            then(null)
        }
    }

    /** The crate the player is looking at within reach, if any. */
    fun atLook(player: ServerPlayer): Chest? {
        // Matches place's reach, so the crate an admin can place at is also one they can target.
        val reach = 6.0
        val level = player.serverLevel()
        val origin = player.eyePosition
        val end = origin.add(player.lookAngle.scale(reach))

        // Tagged crate models along the view ray win; otherwise the block under the crosshair is used.
        val ray = player.pick(reach, 1f, false) as? BlockHitResult
        // The search box is the player's bounds stretched along the look direction and inflated by
        // one block. Among tagged entities of registered crates whose box the view segment clips,
        // the nearest hit wins.
        val entityHit = level.getEntitiesOfClass(
            Entity::class.java,
            player.boundingBox.expandTowards(player.lookAngle.scale(reach)).inflate(1.0)
        ).asSequence().mapNotNull { entity ->
            val tag = entity.tags.firstOrNull { it.startsWith("decimated_lootchest:") } ?: return@mapNotNull null
            val chest = chests[tag.removePrefix("decimated_lootchest:")] ?: return@mapNotNull null
            val hit = entity.boundingBox.clip(origin, end).orElse(null) ?: return@mapNotNull null
            hit.distanceToSqr(origin) to chest
        }.minByOrNull { it.first }?.second
        if (entityHit != null) return entityHit
        // Without an entity hit, the block under the crosshair is resolved through the anchor and
        // part lookup.
        ray ?: return null
        return at(level, ray.blockPos)
    }

    /**
     * Barriers are removed from the whole footprint except preserve; chest blocks are removed only
     * when removeBlock is true. Registry, part index, quest counts and the row are always dropped,
     * even when the world isn't loaded. The open menu is closed without saving, since the row is
     * deleted.
     */
    fun remove(chest: Chest, removeBlock: Boolean = true, preserve: BlockPos? = null) {
        Server.level(chest.world)?.let { level ->
            footprint(chest).forEach { part ->
                if (part == preserve) return@forEach
                val state = level.getBlockState(part)
                if (state.`is`(Blocks.BARRIER)) {
                    level.removeBlock(part, false)
                } else if (state.`is`(Blocks.CHEST) && removeBlock) {
                    (level.getBlockEntity(part) as? net.minecraft.world.Container)?.clearContent()
                    level.removeBlock(part, false)
                }
            }
            removeModel(chest, level)
        }
        chest.menu?.closeAll()
        chest.menu = null
        chests.remove(chest.key)
        unindexParts(chest)
        countedSinceRefill.remove(chest.key)
        Db.later("Deleting loot chest ${chest.key}") { db ->
            db.delete(LootChestTable) { it.key eq chest.key }
        }
    }

    /** Remove unregistered crate models near the player, and rebuild the barriers
     *  and models of registered crates within the radius. */
    fun cleanup(player: ServerPlayer, radius: Double): Pair<Int, Int> {
        // Returns the number of orphaned crates removed and the number of registered crates
        // rebuilt.
        val level = player.serverLevel()
        val tagged = level.getEntitiesOfClass(Entity::class.java, player.boundingBox.inflate(radius))
            .filter { entity -> entity.tags.any { it.startsWith("decimated_lootchest:") } }
        // Groups tagged entities by crate key and keeps only keys not in the registry.
        val orphans = tagged.groupBy { entity ->
            entity.tags.first { it.startsWith("decimated_lootchest:") }.removePrefix("decimated_lootchest:")
        }.filterKeys { it !in chests }
        // The orphan's model is found by matching the item in its first ItemDisplay's slot 0
        // against DecimatedItems.PROPS, defaulting to "general". The footprint uses that display's
        // yaw, or 0. Only barrier blocks in it are cleared, and then all its entities are
        // discarded.
        orphans.forEach { (orphanKey, entities) ->
            val display = entities.firstNotNullOfOrNull { it as? Display.ItemDisplay }
            val item = display?.getSlot(0)?.get()?.item
            val modelId = DecimatedItems.PROPS.entries
                .firstOrNull { it.value.get() == item }?.key ?: "general"
            parseKey(orphanKey)?.second?.let { pos ->
                LootModels.footprint(modelId, pos, display?.yRot ?: 0f).forEach { part ->
                    if (level.getBlockState(part).`is`(Blocks.BARRIER)) level.removeBlock(part, false)
                }
            }
            entities.forEach { it.discard() }
            log.info("Cleaned up an unregistered loot crate at $orphanKey")
        }
        // Compares squared distances, so a radius of 16 means within 256.
        val nearby = chests.values.filter { chest ->
            chest.world == Server.levelName(level) &&
                player.distanceToSqr(chest.x + 0.5, chest.y.toDouble(), chest.z + 0.5) <= radius * radius
        }
        // Fills replaceable footprint cells with barriers and respawns the model for each nearby
        // registered crate.
        nearby.forEach { chest ->
            footprint(chest).forEach { part ->
                if (level.getBlockState(part).canBeReplaced()) {
                    level.setBlockAndUpdate(part, Blocks.BARRIER.defaultBlockState())
                }
            }
            removeModel(chest, level)
            spawnModel(chest, level)
        }
        return orphans.size to nearby.size
    }

    /**
     * Rolls immediately, whatever the refill timer says, and returns the number of stacks placed.
     */
    fun refill(chest: Chest): Int = roll(chest)

    /**
     * Reads the live container when a menu is open, otherwise the saved items in slot order. Empty
     * stacks are dropped either way.
     */
    fun contents(chest: Chest): List<ItemStack> {
        val menu = chest.menu
        return if (menu != null) {
            (0 until menu.container.containerSize)
                .map { menu.container.getItem(it) }
                .filterNot { it.isEmpty }
        } else {
            chest.items.sortedBy { it.slot }.map { Items.fromJson(it.json) }.filterNot { it.isEmpty }
        }
    }

    /**
     * 0 for a crate never filled or already overdue. For a 30-minute interval and a fill 10
     * minutes ago, this returns 1,200,000.
     */
    fun refillInMs(chest: Chest): Long {
        val last = chest.lastFilled ?: return 0
        val every = maxOf(0, Economy.data.lootChestRefillMinutes) * 60_000L
        return maxOf(0, last + every - System.currentTimeMillis())
    }

    /**
     * The raw setting, without the clamp refillDue applies.
     */
    fun refillMinutes(): Int = Economy.data.lootChestRefillMinutes

    /**
     * Falls back to the category name when its table is missing or has no name.
     */
    fun title(chest: Chest): String =
        Text.plain(Economy.data.lootTables[chest.category]?.name ?: chest.category)

    /**
     * Null when the key isn't registered.
     */
    fun model(chestKey: String): String? = chests[chestKey]?.let(::model)

    /** Open the crate's menu without refilling it or counting quest progress. */
    fun openAsAdmin(player: ServerPlayer, chest: Chest) {
        menu(chest).open(player)
    }

    /**
     * Clears both the saved list and any open menu but keeps lastFilled, so the refill timer is
     * unchanged.
     */
    fun empty(chest: Chest) {
        chest.items = emptyList()
        chest.menu?.fill { it.clearContent() }
        save(chest)
    }

    /**
     * A null lastFilled makes refillDue true, so the next open rolls fresh loot.
     */
    fun makeReady(chest: Chest) {
        chest.lastFilled = null
        save(chest)
    }

    /**
     * Returns the map's live view rather than a copy.
     */
    fun all(): Collection<Chest> = chests.values

    fun find(key: String): Chest? = chests[key]

    /**
     * Counts registered crates per category.
     */
    fun summary(): Map<String, Int> = chests.values.groupingBy { it.category }.eachCount()

    fun count(): Int = chests.size

    fun description(chest: Chest) = "${chest.category} at ${chest.world} ${chest.x},${chest.y},${chest.z}"

    /** Closes open menus and saves every crate's contents on shutdown. */
    fun stop() {
        // Snapshot of only what shutdown writes: key, lastFilled and items.
        data class Row(val key: String, val lastFilled: Instant?, val items: String)
        // Each open menu is copied into items and closed before its row is built.
        val rows = chests.values.map { chest ->
            chest.menu?.let { menu ->
                chest.items = Items.store(menu.container)
                menu.closeAll()
                chest.menu = null
            }
            Row(
                chest.key,
                chest.lastFilled?.let(Instant::ofEpochMilli),
                Items.storedToJson(chest.items)
            )
        }
        if (rows.isNotEmpty()) {
            // A single transaction batch-updates lastFilled and items only; yaw and model rows are
            // left as they were.
            Db.saveOnShutdown("Saving ${rows.size} loot chest(s) during shutdown") { db ->
                db.useTransaction {
                    db.batchUpdate(LootChestTable) {
                        rows.forEach { row ->
                            item {
                                set(it.lastFilled, row.lastFilled)
                                set(it.items, row.items)
                                where { it.key eq row.key }
                            }
                        }
                    }
                }
            }
        }
        // place refuses new crates until start loads the registry again.
        loadedFromDatabase = false
    }
}
