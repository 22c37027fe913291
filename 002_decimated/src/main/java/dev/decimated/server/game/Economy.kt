package dev.decimated.server.game

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dev.decimated.server.core.Log
import dev.decimated.server.core.Util
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import java.util.HashSet

/**
 * The economy, read from `economy.json` (see [ConfigFiles]): the shop, the loot, the starter kit,
 * services, sell prices and dealers. Item ids are registry resource locations (`minecraft:diamond`)
 * or special item names.
 */
object Economy {

    /** A shop listing: an item, its price, an optional amount, a slot and an optional display name. */
    class Listing(
        val item: String = "",
        val price: Long = 0,
        val amount: Int? = null,
        val slot: Int = 0,
        val name: String? = null
    )

    /** A coin-flip on a drop: chance 0..1, amount [min].. [max] if it lands. */
    class Roll(val item: String = "", val chance: Double = 0.0, val min: Int? = null, val max: Int? = null)

    class KitItem(val item: String = "", val amount: Int? = null)

    /** Loot for loot containers: whether it replaces vanilla loot, and its [Roll]s. */
    class ContainerLoot(val replaceVanilla: Boolean = true, val rolls: List<Roll> = emptyList())

    /** What the doctor charges and what repairs cost. */
    class Services(val doctorPrice: Long = 0, val repairPricePerFull: Long = 0)

    /**
     * An NPC dealer: a shop you open by talking to her. [pages] is optional text for her shop,
     * [listings] reuse the shop shape - item, price, amount, slot, name.
     */
    class Dealer(
        val name: String = "",
        val profession: String? = null,
        val pages: List<String>? = null,
        val listings: List<Listing> = emptyList()
    )

    class Data {
        // What the shop sells.
        val shop: List<Listing> = emptyList()
        val crateLoot: List<Roll> = emptyList()
        val containerLoot: ContainerLoot = ContainerLoot()
        val starterKit: List<KitItem> = emptyList()
        val lootTables: Map<String, LootTable> = emptyMap()
        val backpackLoot: List<Roll> = emptyList()
        val services: Services = Services()
        // Sell prices, by item id.
        val sellPrices: Map<String, Long> = emptyMap()
        // How long an emptied loot chest takes to restock, in minutes.
        val lootChestRefillMinutes: Int = 30
        // Odds a loot roll comes up empty, and a multiplier applied to every loot chance.
        val lootEmptyChance: Double = 0.4
        val lootChanceMultiplier: Double = 0.6
        // NPC dealers, by id. Each one is registered as an NPC whose shop opens on talk.
        val dealers: Map<String, Dealer> = emptyMap()
    }

    /** A loot table: a named set of [Roll]s with an optional [model]. */
    class LootTable(val name: String = "", val rolls: List<Roll> = emptyList(), val model: String? = null)

    private val log = Log("Economy")
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Ids already warned about, so each unknown id is logged once per run; load() never clears
     * this set.
     */
    private val warned = HashSet<String>()
    /**
     * Replaced as a whole by load(), so readers holding the old Data keep the old values.
     */
    var data: Data = Data()
        private set

    fun load() {
        // Gson gives null for empty input, hence the fallback; keys absent from the file keep the
        // defaults above.
        data = gson.fromJson(ConfigFiles.read("economy.json"), Data::class.java) ?: Data()
        log.info(
            "Loaded economy.json: ${data.shop.size} shop listings, ${data.crateLoot.size} crate rolls, ${data.containerLoot.rolls.size} container rolls"
        )
    }

    /** An item stack for [id], or null (with a one-time warning) if it isn't a known item. */
    fun create(id: String, amount: Int = 1): ItemStack? {
        return when {
            // Special names are checked first, so a special name wins over a registry item with
            // the same id.
            GameItems.isSpecial(id) -> GameItems.create(id, amount)
            // tryParse returns null for malformed ids, which then fall through to the warning
            // branch.
            ResourceLocation.tryParse(id)?.let { BuiltInRegistries.ITEM.containsKey(it) } == true ->
                ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id)!!), amount)

            else -> {
                if (warned.add(id)) {
                    log.warn("Unknown item \"$id\" in economy.json. Use a special item name, \"minecraft:<item>\" or \"<mod>:<item>\".")
                }
                // Callers get null for unknown items; roll() drops these through mapNotNull.
                null
            }
        }
    }

    /** A display label for an item id, the special item's cool name, else tidied up. */
    fun label(id: String): String =
        if (GameItems.isSpecial(id)) GameItems.displayName(id) else "&f${Util.titleCase(id.removePrefix("minecraft:"))}"

    /** Rolls a table once, with the container multiplier applied and a chance for it to be empty. */
    fun rollLoot(rolls: List<Roll>): List<ItemStack> {
        // With the defaults, a roll of chance 0.5 lands with odds (1 - 0.4) * 0.5 * 0.6 = 0.18.
        if (Math.random() < data.lootEmptyChance) return emptyList()
        return roll(rolls, data.lootChanceMultiplier)
    }

    /** Rolls a table once, each roll giving its item at its chance, scaled by [scale]. */
    fun roll(rolls: List<Roll>, scale: Double = 1.0): List<ItemStack> =
        rolls.mapNotNull { r ->
            if (Math.random() < (r.chance * scale)) {
                // A missing min means 1; a missing max, or one below min, collapses to min (min 3,
                // max 1 gives 3).
                val lo = r.min ?: 1
                val hi = maxOf(r.max ?: lo, lo)
                create(r.item, Util.randomInt(lo, hi))
            } else null
        }
}
