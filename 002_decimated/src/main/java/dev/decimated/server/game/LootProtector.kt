/*
 * Keeps a persistent per-player stash of up to 54 slots, loaded from the loot_storage table when a
 * player uses the protector NPC and cached in memory while in use. openStorage loads or reuses a
 * Storage, showStorage matches its unlocked rows to the player's current level, and View limits
 * clicks, drags and quick moves to the unlocked slots. Each change goes through saveLater, then
 * save, then upsert, where saveInFlight and dirty keep one write running at a time. stop flushes
 * all cached stashes in one batch.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Items
import dev.decimated.server.core.Items.Stored
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Text
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import dev.decimated.server.db.LootStorage
import net.minecraft.network.chat.MutableComponent
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleContainer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.ClickType
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack
import net.minecraft.core.component.DataComponents
import java.util.UUID
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.where

/**
 * Loot Protector: a persistent per-player stash opened at the NPC.
 * It starts with three rows and gains one every ten levels, up to six; items in
 * locked rows are kept hidden until those rows unlock again.
 */
object LootProtector {
    // Tuning knobs: the starting stash, row cap, and level cost per row.
    private const val STARTING_ROWS = 3
    private const val MAX_ROWS = 6
    private const val LEVELS_PER_ROW = 10
    private const val TITLE = "&8Loot Protector &7- your stash"

    private val log = Log("LootProtector")
    /**
     * Cache keyed by uuid string; an entry is evicted only after a save finishes while no View is
     * open on it.
     */
    private val loaded = HashMap<String, Storage>()
    /**
     * Uuids with a database load pending, so repeated NPC uses don't start duplicate loads.
     */
    private val loading = HashSet<String>()

    /**
     * Level 25 gives 3 + 25 / 10 = 5 rows; level 45 gives 7, capped to 6; negative levels count as
     * 0.
     */
    private fun unlockedRows(level: Int): Int =
        minOf(MAX_ROWS, STARTING_ROWS + level.coerceAtLeast(0) / LEVELS_PER_ROW)

    /**
     * Uses the rows stored at the last showStorage, not the player's current level.
     */
    private fun unlockedSlots(storage: Storage): Int = storage.rows * 9

    /**
     * Items in unlocked slots plus the hidden list; pane stacks placed in locked slots fall
     * outside the filter and are never persisted.
     */
    private fun stored(storage: Storage): List<Stored> =
        Items.store(storage.container).filter { it.slot < unlockedSlots(storage) } + storage.hidden

    private fun upsert(storage: Storage, items: List<Stored>) {
        // Serialized here, before the async call, so the database work writes a snapshot rather
        // than reading the live container.
        val json = Items.storedToJson(items)
        val uuid = storage.uuid
        val name = storage.name
        Db.async("Saving ${storage.name}'s Loot Protector stash", { db ->
            db.useConnection { c ->
                c.prepareStatement(
                    "INSERT INTO loot_storage (uuid, name, items, updated_at)\n" +
                        "                       VALUES (?::uuid, ?, ?::jsonb, now())\n" +
                        "                       ON CONFLICT (uuid) DO UPDATE SET name = EXCLUDED.name, items = EXCLUDED.items, updated_at = now()",
                ).use { ps ->
                    ps.setString(1, uuid)
                    ps.setString(2, name)
                    ps.setString(3, json)
                    ps.executeUpdate()
                }
            }
        }, {
            // If a change arrived during this write, save again; otherwise evict once nobody views
            // it. remove(key, value) leaves a newer Storage cached under the same uuid untouched.
            storage.saveInFlight = false
            when {
                storage.dirty -> save(storage)
                storage.viewers == 0 -> loaded.remove(storage.uuid, storage)
            }
        })
    }

    private fun save(storage: Storage) {
        // Set first so a request made while a write runs is remembered and replayed when that
        // write completes.
        storage.dirty = true
        if (storage.saveInFlight) return
        storage.saveInFlight = true
        storage.dirty = false
        upsert(storage, stored(storage))
    }

    private fun saveLater(storage: Storage) {
        // Several edits before the scheduled task runs share a single save.
        if (storage.saveQueued) return
        storage.saveQueued = true
        Tasks.later(1) {
            storage.saveQueued = false
            save(storage)
        }
    }

    /** A locked-row placeholder pane shown beside the unlocked area. */
    private fun lockedPane(row: Int): ItemStack {
        val pane = ItemStack(net.minecraft.world.item.Items.GRAY_STAINED_GLASS_PANE)
        // Row index 3 gives (3 + 1 - 3) * 10 = 10, matching unlockedRows, which first reaches four
        // rows at level 10.
        val level = (row + 1 - STARTING_ROWS) * LEVELS_PER_ROW
        pane.set(DataComponents.CUSTOM_NAME, (Text.of("&7Locked &8- unlocks at level &e$level") as MutableComponent)
            .withStyle { it.withItalic(false) })
        return pane
    }

    /** One stash view over the shared container; saves after every change. */
    private class View(id: Int, inventory: Inventory, private val storage: Storage) :
        ChestMenu(MenuType.GENERIC_9x6, id, inventory, storage.container, 6) {
        /**
         * Fixed at construction, which follows showStorage updating storage.rows.
         */
        private val unlocked = LootProtector.unlockedSlots(storage)

        init {
            storage.viewers++
        }

        override fun clicked(slotId: Int, button: Int, clickType: ClickType, player: Player) {
            // Swallow clicks on the locked rows.
            if (slotId in unlocked until 54) return
            // Slot ids outside the locked range, including player-inventory slots, go through
            // normally and then schedule a save.
            super.clicked(slotId, button, clickType, player)
            LootProtector.saveLater(storage)
        }

        /**
         * Player-inventory slots stay droppable; stash slots only below the unlocked count.
         */
        override fun canDragTo(slot: Slot) =
            (slot.container !== storage.container || slot.index < unlocked) && super.canDragTo(slot)

        override fun canTakeItemForPickAll(stack: ItemStack, slot: Slot) =
            (slot.container !== storage.container || slot.index < unlocked) &&
                super.canTakeItemForPickAll(stack, slot)

        override fun quickMoveStack(player: Player, index: Int): ItemStack {
            // In this six-row menu, indices 0..53 are the stash and 54 onward the player
            // inventory.
            if (index in unlocked until 54) return ItemStack.EMPTY
            if (index >= 54) {
                // From the player inventory, only into the unlocked area.
                val slot = slots.getOrNull(index) ?: return ItemStack.EMPTY
                val source = slot.item
                if (source.isEmpty) return ItemStack.EMPTY
                val original = source.copy()
                // moveItemStackTo shrinks source in place and returns false when nothing fit.
                if (!moveItemStackTo(source, 0, unlocked, false)) return ItemStack.EMPTY
                if (source.isEmpty) slot.set(ItemStack.EMPTY) else slot.setChanged()
                LootProtector.saveLater(storage)
                // Returns the pre-move copy, which is non-empty because something moved.
                return original
            }
            // Stash-to-player moves use the ChestMenu default; a save is scheduled only if that
            // moved something.
            val result = super.quickMoveStack(player, index)
            if (!result.isEmpty) LootProtector.saveLater(storage)
            return result
        }

        override fun removed(player: Player) {
            super.removed(player)
            // Clamped so the count never goes negative.
            storage.viewers = maxOf(0, storage.viewers - 1)
            // Saves immediately on close; that save's completion evicts the cache entry once
            // viewers is 0.
            LootProtector.save(storage)
        }

        /**
         * No distance or NPC check, so the menu stays open wherever the player goes.
         */
        override fun stillValid(player: Player) = true
    }

    private fun showStorage(player: ServerPlayer, storage: Storage) {
        storage.name = player.playerName
        // Example: stored at 3 rows (27 slots), now level 20 gives 5 rows (45): slots 27..44 are
        // cleared and refilled from hidden entries in that range, while entries for 45..53 stay
        // hidden.
        val before = unlockedSlots(storage)
        val rows = unlockedRows(player.experienceLevel)
        val after = rows * 9
        if (after > before) {
            // Restore the stash rows that just unlocked, draining the hidden overflow.
            for (slot in before until after) storage.container.setItem(slot, ItemStack.EMPTY)
            val unlock = storage.hidden.filter { it.slot in before until after }
            for (item in unlock) storage.container.setItem(item.slot, Items.fromJson(item.json))
            storage.hidden.removeAll(unlock.toSet())
        } else if (after < before) {
            // Rows re-locked (level lost): hide their contents and cover them with panes.
            storage.hidden.addAll(Items.store(storage.container).filter { it.slot in after until before })
            // slot / 9 is the row index, so each pane names the level that reopens its row.
            for (slot in after until before) storage.container.setItem(slot, lockedPane(slot / 9))
        }
        // Must be set before the menu opens, since View reads it to compute its unlocked slots.
        storage.rows = rows
        player.openMenu(SimpleMenuProvider(
            { id, inventory, _ -> View(id, inventory, storage) },
            Text.of("&8Loot Protector &7- your stash &8(${rows}/6 rows)"),
        ))
        if (storage.hidden.isNotEmpty()) {
            tell(player, "&e${storage.hidden.size} stack(s) are in locked rows. Level up to get them back.")
        }
    }

    private fun openStorage(player: ServerPlayer) {
        val uuid = player.uuidString
        // A cached stash skips the database and is reconciled with the current level directly.
        loaded[uuid]?.let { showStorage(player, it); return }
        if (!Db.ready) {
            tell(player, "&cThe Loot Protector can't reach your stash right now. Try again soon.")
            return
        }
        // add returns false when a load is already pending, so the extra use is ignored.
        if (!loading.add(uuid)) return
        val fallbackName = player.playerName
        Db.async("Loading $fallbackName's Loot Protector stash", { db ->
            db.from(LootStorage)
                .select(LootStorage.name, LootStorage.items)
                .where { LootStorage.uuid eq UUID.fromString(uuid) }
                .map { row -> (row[LootStorage.name] ?: fallbackName) to Items.storedFromJson(row[LootStorage.items]) }
                .firstOrNull()
        }, { record ->
            loading.remove(uuid)
            // If the player left before the load finished, nothing is cached and the loaded data
            // is dropped.
            val online = Server.player(uuid) ?: return@async
            val rows = unlockedRows(online.experienceLevel)
            val unlocked = rows * 9
            val hidden = mutableListOf<Stored>()
            // hidden is passed in here and filled below, so the Storage sees the entries added in
            // the loop.
            val storage = Storage(uuid, record?.first ?: online.playerName, rows, hidden)
            // Stash slots beyond the current rows stay hidden (shown locked).
            for (item in record?.second.orEmpty()) {
                // With 4 rows unlocked, slot 10 goes into the container, slot 40 into hidden, and
                // slot 60 is discarded.
                when (item.slot) {
                    in 0 until unlocked -> storage.container.setItem(item.slot, Items.fromJson(item.json))
                    in unlocked until 54 -> hidden.add(item)
                    else -> Unit // slots outside the stash are dropped.
                }
            }
            // Cached before showing so the View and later saves work on this same instance.
            loaded[uuid] = storage
            showStorage(online, storage)
        })
    }

    fun start() {
        // Register one level unlock per extra stash row.
        for (rows in (STARTING_ROWS + 1)..MAX_ROWS) {
            // For rows 4, 5 and 6 this registers levels 10, 20 and 30, the same thresholds
            // unlockedRows uses.
            LevelUnlocks.register(LevelUnlocks.Unlock(
                (rows - STARTING_ROWS) * LEVELS_PER_ROW,
                "Stash row $rows/$MAX_ROWS",
                "Your Loot Protector stash now holds ${rows * 9} stacks.",
            ))
        }
        // Each use of a protector NPC routes to openStorage.
        Npcs.register(Npcs.Kind(id = "protector", name = "Loot Protector", use = ::openStorage))
    }

    fun stop() {
        // Serialized now, while the containers still hold their items, before the cache is cleared
        // below.
        val rows = loaded.values.map { Triple(it.uuid, it.name, Items.storedToJson(stored(it))) }
        // With nothing cached, no shutdown write is queued.
        if (rows.isNotEmpty()) Db.saveOnShutdown("Saving ${rows.size} Loot Protector stash(es) during shutdown") { db ->
            db.useConnection { c ->
                c.prepareStatement(
                    "INSERT INTO loot_storage (uuid, name, items, updated_at)\n" +
                        "                       VALUES (?::uuid, ?, ?::jsonb, now())\n" +
                        "                       ON CONFLICT (uuid) DO UPDATE SET name = EXCLUDED.name, items = EXCLUDED.items, updated_at = now()",
                ).use { ps ->
                    for ((uuid, name, json) in rows) {
                        ps.setString(1, uuid)
                        ps.setString(2, name)
                        ps.setString(3, json)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
            }
        }
        loaded.clear()
        loading.clear()
    }

    private class Storage(
        val uuid: String,
        var name: String,
        var rows: Int,
        val hidden: MutableList<Stored>,
        val container: SimpleContainer = SimpleContainer(54),
    ) {
        /**
         * Count of open View instances on this container; eviction waits for it to reach 0.
         */
        var viewers: Int = 0

        // Saves trail edits by a tick; a save requested while one is running marks
        // the storage dirty so it is saved again once the running one finishes.
        var saveQueued: Boolean = false
        var saveInFlight: Boolean = false
        var dirty: Boolean = false
    }
}
