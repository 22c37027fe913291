package dev.decimated.server.game

import dev.decimated.server.core.ButtonMenu
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Util
import dev.decimated.server.core.icon
import dev.decimated.server.db.Db
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.ktorm.database.Database

/**
 * The shop menu. Listings come from [Economy.data] and are paged by their slot,
 * and the menu's coin total updates in place after a purchase via the
 * [ButtonMenu] reference captured by its click handler.
 */
object Shop {

    /** Shop slots per page; the last row is reserved for navigation and the coins readout. */
    private const val PAGE_SIZE = 45

    private val log = Log("Shop")

    /** Opens the shop for [player] at [page]. */
    fun open(player: ServerPlayer, page: Int = 0) {
        open(player, "&8Survivor Shop", Economy.data.shop, emptyList(), page)
    }

    /** Opens a dealer's menu with the dealer's own listings and page names. */
    fun openDealer(player: ServerPlayer, dealer: Economy.Dealer) {
        open(player, "&8${dealer.name}", dealer.listings, dealer.pages ?: emptyList())
    }

    /** Opens a paged listing menu. [titleBase] may be literal text or an `&` colour code. */
    private fun open(
        player: ServerPlayer,
        titleBase: String,
        listings: List<Economy.Listing>,
        pageNames: List<String>,
        page: Int = 0
    ) {
        val uuid = player.uuidString
        // The balance is read off-thread, so the callback looks the player up again by UUID and
        // gives up if they have left.
        Db.async("Opening the shop", { db: Database -> Profiles.balances(db, listOf(uuid))[uuid] ?: 0L }) { balance ->
            val p = Server.player(uuid) ?: return@async
            // A listing's slot fixes both its page and its cell: slot 47 lands on page 1 (47 / 45)
            // in cell 2 (47 % 45). Negative slots are never shown.
            val all = listings.filter { it.slot >= 0 }.sortedBy { it.slot }
            // Page count follows the highest slot, so gaps still count: a top slot of 100 gives
            // 100 / 45 + 1 = 3 pages. An empty list still gives one page.
            val pageCount = maxOf(1, ((all.maxOfOrNull { it.slot } ?: 0) / PAGE_SIZE) + 1)
            // An out-of-range page is clamped rather than rejected.
            val current = page.coerceIn(0, pageCount - 1)
            val onPage = all.filter { it.slot / PAGE_SIZE == current }
            // A dealer page's own name becomes the section under the base title.
            val pageName = pageNames.getOrNull(current)
            val title = if (pageCount > 1) "$titleBase &7- ${pageName ?: "Page ${current + 1}"} (${current + 1}/$pageCount)"
            else titleBase
            // The click handler reads this after construction; a click arriving before the
            // assignment buys nothing.
            var menu: ButtonMenu? = null
            val created = ButtonMenu(6, title) { clicker, slot, _, _ ->
                when {
                    // Cells 45 and 53 act as arrows only when that page exists; otherwise the
                    // click falls through to the listing lookup. Reopening is deferred one tick
                    // instead of running inside the click handler.
                    slot == 45 && current > 0 -> Tasks.later(1) { open(clicker, titleBase, listings, pageNames, current - 1) }
                    slot == 53 && current < pageCount - 1 -> Tasks.later(1) { open(clicker, titleBase, listings, pageNames, current + 1) }
                    else -> onPage.firstOrNull { it.slot % PAGE_SIZE == slot }?.let { listing -> menu?.let { buy(clicker, listing, it) } }
                }
            }
            menu = created
            for (l in onPage) {
                // A listing whose item cannot be built leaves its cell empty.
                val stack = Economy.create(l.item, l.amount ?: 1) ?: continue
                val name = l.name?.let { "&f$it" } ?: Economy.label(l.item)
                val amt = if ((l.amount ?: 1) > 1) " &7x${l.amount}" else ""
                created.set(l.slot % PAGE_SIZE, icon(stack, "$name$amt &8» &e${Util.formatNumber(l.price)} coins"))
            }
            if (pageCount > 1 && current > 0) {
                created.set(45, icon(ItemStack(Items.ARROW), "&7« Previous page"))
            }
            created.set(49, icon(ItemStack(Items.GOLD_NUGGET), "&eYour coins: &f${Util.formatNumber(balance)}"))
            if (pageCount > 1 && current < pageCount - 1) {
                created.set(53, icon(ItemStack(Items.ARROW), "&7Next page »"))
            }
            created.open(p)
        }
    }

    /** Buys one [listing] for [player]: charges coins, gives the item. */
    private fun buy(player: ServerPlayer, listing: Economy.Listing, menu: ButtonMenu) {
        // These checks run before charging, so a bad listing never costs coins.
        if (listing.price < 0) {
            Notices.notice(player, "&cThis listing has an invalid price.")
            return
        }
        if (Economy.create(listing.item, listing.amount ?: 1) == null) {
            Notices.notice(player, "&cThat item is misconfigured.")
            return
        }
        Profiles.spendCoins(player.uuidString, listing.price) { charged ->
            val p = Server.player(player.uuidString)
            when {
                p == null -> {
                    // The buyer went offline mid-purchase; give the coins back.
                    if (charged) Profiles.addCoins(player.uuidString, listing.price)
                }
                !charged -> Notices.notice(p, "&cYou need &e${Util.formatNumber(listing.price)} coins &cfor that.")
                // A full inventory is refunded here rather than after giving the item.
                p.inventory.freeSlot == -1 -> {
                    Profiles.addCoins(p.uuidString, listing.price)
                    Notices.notice(p, "&cYour inventory is full. Refunded.")
                }
                else -> {
                    val stack = Economy.create(listing.item, listing.amount ?: 1)
                    if (stack == null) {
                        Profiles.addCoins(p.uuidString, listing.price)
                        Notices.notice(p, "&cThat item is misconfigured. Refunded.")
                    } else {
                        if (!p.inventory.add(stack)) p.drop(stack, false)
                        Quests.progress(p, "buy", listing.item)
                        Notices.notice(p, "&aBought ${listing.name ?: Economy.label(listing.item)}.")
                        log.info("${p.playerName} bought ${listing.item} x${listing.amount ?: 1} for ${listing.price} coins")
                        // Coins changed; refresh the player's stats.
                        PlayerStats.refresh(listOf(p.uuidString))
                        // The shown total is reread from the database instead of being computed.
                        Db.async("Refreshing the shop balance",
                            { db: Database -> Profiles.balances(db, listOf(p.uuidString))[p.uuidString] ?: 0L }) { left: Long ->
                            if (Server.player(p.uuidString) != null) {
                                menu.set(49, icon(ItemStack(Items.GOLD_NUGGET), "&eYour coins: &f${Util.formatNumber(left)}"))
                            }
                        }
                    }
                }
            }
        }
    }
}
