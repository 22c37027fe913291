package dev.decimated.server.game

import dev.decimated.server.core.Items
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Text
import dev.decimated.server.core.Util
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.SimpleContainer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.ItemStack
import kotlin.math.ceil

/**
 * The three trade-style NPCs: the Doctor heals, the Mechanic repairs what's in
 * your hand, and the Scrap Trader buys your loot. This object registers the
 * kinds and does the work.
 *
 * The Doctor and Mechanic charge from the configured service prices; the Trader
 * pays from the sell table.
 */
object ServiceNpcs {

    private val log = Log("ServiceNPCs")

    fun start() {
        Npcs.register(Npcs.Kind("doctor", "Doctor", "&c", "CLERIC", ::doctor))
        Npcs.register(Npcs.Kind("mechanic", "Mechanic", "&7", "ARMORER", ::mechanic))
        Npcs.register(Npcs.Kind("trader", "Scrap Trader", "&6", "LEATHERWORKER", ::openTrader))
    }

    /**
     * Iterates a copy because finishTrader removes each storage from traderMenus while settling
     * it.
     */
    fun stop() {
        // Settle every open Trader deal before shutdown.
        for (storage in traderMenus.toList()) finishTrader(storage)
    }

    // ── Doctor ───────────────────────────────────────────────────────────────

    private fun doctor(player: ServerPlayer) {
        val uuid = player.uuidString
        // The problem list is taken before payment, so the message names what was found when the
        // player spoke to the Doctor.
        val problems = listOfNotNull(
            "wounds".takeIf { player.health < player.maxHealth },
            "infection".takeIf { Infection.isInfected(uuid) },
            "bleeding".takeIf { Conditions.isBleeding(uuid) },
            "a broken leg".takeIf { Conditions.hasBrokenLeg(uuid) },
        )
        if (problems.isEmpty()) {
            tell(player, "&7The Doctor looks you over. \"You're fine. Go on.\"")
            return
        }

        val price = Economy.data.services.doctorPrice
        // A negative price is refused here, before any coins are touched.
        if (price < 0) { log.error("The configured doctor price is negative."); tell(player, "&cThe Doctor's prices are misconfigured."); return }
        // The callback may run later, so the player is looked up again by uuid rather than using
        // the captured one.
        Profiles.spendCoins(uuid, price) { paid ->
            val p = Server.player(uuid) ?: run {
                // The player left before treatment, so give the money back.
                if (paid) Profiles.addCoins(uuid, price)
                return@spendCoins
            }
            if (!paid) { tell(p, "&cTreatment costs &e${Util.formatNumber(price)} coins&c."); return@spendCoins }
            p.health = p.maxHealth
            Conditions.stopBleeding(p)
            Conditions.healLeg(p)
            if (Infection.isInfected(uuid)) Infection.cure(p)
            p.playNotifySound(SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 1f, 1f)
            tell(p, "&aThe Doctor treated your ${problems.joinToString(", ")}. " +
                "&7(-${Util.formatNumber(price)} coins)")
            log.info("${p.playerName} paid the Doctor $price coins (${problems.joinToString(", ")})")
            PlayerStats.refresh(listOf(uuid))
        }
    }

    // ── Mechanic ─────────────────────────────────────────────────────────────

    private fun mechanic(player: ServerPlayer) {
        val held = player.mainHandItem
        val maxDamage = held.maxDamage
        val damage = held.get(DataComponents.DAMAGE) ?: 0
        if (held.isEmpty || maxDamage <= 0) {
            tell(player, "&7The Mechanic shrugs. \"Hold out what you want fixed.\"")
            return
        }
        if (damage <= 0) { tell(player, "&7\"Nothing wrong with that one.\""); return }

        // Cost scales with how worn the item is.
        val full = Economy.data.services.repairPricePerFull
        // Example: damage 50 of 200 with a full price of 400 costs ceil(0.25 × 400) = 100; damage
        // 1 of 1000 costs ceil(0.4) = 1, raised to the 10-coin floor.
        val price = maxOf(10L, ceil(damage.toDouble() / maxDamage * full).toLong())

        val uuid = player.uuidString
        val itemId = held.item // remembered, so we can check the slot still holds the same thing
        Profiles.spendCoins(uuid, price) { paid ->
            val p = Server.player(uuid) ?: run {
                // The player left before the repair, so give the money back.
                if (paid) Profiles.addCoins(uuid, price)
                return@spendCoins
            }
            if (!paid) { tell(p, "&cFixing that costs &e${Util.formatNumber(price)} coins&c."); return@spendCoins }
            // The item must still be where you left it.
            val still = p.mainHandItem
            // Comparing damage as well catches a swap for another item of the same type, or wear
            // since the price was set.
            if (still.isEmpty || still.item != itemId ||
                still.get(DataComponents.DAMAGE) != damage) {
                // Nothing got repaired, so don't take their money.
                Profiles.addCoins(uuid, price)
                tell(p, "&7You put it away before it was fixed. Refunded.")
                return@spendCoins
            }
            still[DataComponents.DAMAGE] = 0
            p.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1f, 1f)
            tell(p, "&aGood as new. &7(-${Util.formatNumber(price)} coins)")
            log.info("${p.playerName} paid the Mechanic $price coins to repair ${still.item}")
            PlayerStats.refresh(listOf(uuid))
        }
    }

    // ── Scrap Trader ─────────────────────────────────────────────────────────

    /** Open Traders and their stock, so closing can find them. */
    private val traderMenus = HashSet<TraderStorage>()

    private class TraderStorage(val player: ServerPlayer) {
        // 27 slots, matching the three rows of GENERIC_9x3.
        val container = SimpleContainer(27)

        /** Set once the deal is settled, whichever way the menu closes. */
        var finished = false
    }

    /**
     * A portable 3-row chest you fill with whatever you want sold. Anything
     * without a sell price comes back when the menu closes.
     */
    private fun openTrader(player: ServerPlayer) {
        if (!Db.ready) { tell(player, "&cThe Scrap Trader can't reach your account right now. Try again soon."); return }
        val storage = TraderStorage(player)
        // Registered so stop() can still settle the deal if the server shuts down with the menu
        // open.
        traderMenus += storage
        player.openMenu(SimpleMenuProvider(
            { id, inv, _ -> TraderView(id, inv, storage) },
            Text.of("&8Scrap Trader &7- put in what you're selling")))
        tell(player, "&7Put in what you want to sell, then close the menu. " +
            "Anything the Trader doesn't want comes back.")
    }

    private fun finishTrader(storage: TraderStorage) {
        // Both removed() and stop() can reach this; the flag keeps a deal from paying out or
        // returning items twice.
        if (storage.finished) return
        storage.finished = true
        traderMenus -= storage

        var total = 0L
        var sold = 0
        val returned = ArrayList<ItemStack>()
        for (slot in Items.store(storage.container)) {
            val stack = storage.container.getItem(slot.slot)
            // A game-item kind takes precedence over the plain item id when looking up the sell
            // price.
            val id = GameItems.kindOf(stack) ?: Items.id(stack)
            val each = Economy.data.sellPrices[id] ?: 0L
            // Items with no price or a zero price are refused; refused stacks are copied before
            // the container is cleared.
            if (each > 0) { total += each * stack.count; sold += stack.count } else returned += stack.copy()
        }
        storage.container.clearContent()

        // Refused items go back to the inventory, or drop if it's full.
        for (stack in returned) {
            val copy = stack.copy()
            // add() may take part of a stack; only what is left in the copy is dropped.
            if (!storage.player.inventory.add(copy) && !copy.isEmpty) {
                storage.player.drop(copy, false)
            }
        }

        if (total > 0) {
            // Stats are refreshed inside the callback, once the coins have been added.
            Profiles.addCoins(storage.player.uuidString, total) {
                PlayerStats.refresh(listOf(storage.player.uuidString))
            }
            storage.player.playNotifySound(SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 1f, 1f)
            tell(storage.player, "&aSold $sold item(s) for &e${Util.formatNumber(total)} coins&a." +
                if (returned.isNotEmpty()) " &7The rest came back." else "")
            log.info("${storage.player.playerName} sold $sold item(s) to the Scrap Trader for $total coins")
        } else if (returned.isNotEmpty()) {
            tell(storage.player, "&7\"Don't need any of that.\" You got it all back.")
        }
    }

    /** Closing the menu settles the deal. */
    private class TraderView(id: Int, inventory: Inventory, private val storage: TraderStorage) :
        ChestMenu(MenuType.GENERIC_9x3, id, inventory, storage.container, 3) {

        /**
         * Always valid: no block backs this menu, so it never closes for distance.
         */
        override fun stillValid(player: Player) = true

        override fun removed(player: Player) {
            super.removed(player)
            finishTrader(storage)
        }
    }
}
