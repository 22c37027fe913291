package dev.decimated.server

import com.caoccao.javet.values.reference.V8ValueFunction
import com.google.gson.JsonParser
import dev.decimated.server.core.Perms
import dev.decimated.server.db.Db
import dev.decimated.server.db.Players
import dev.decimated.server.game.Economy
import dev.decimated.server.game.GameItems
import dev.decimated.server.game.Notices
import dev.decimated.server.game.Profiles
import dev.decimated.server.game.Quests
import dev.decimated.server.game.SafeZones
import dev.decimated.server.web.LinkServer
import net.minecraft.server.level.ServerPlayer
import org.ktorm.database.Database
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.where
import java.util.UUID

/**
 * The game-facing calls of the script API: player messaging
 * (`notice`/`headline`/`announce`), the link to a mod client (`sendToMod`),
 * the item palette (`itemIds`/`giveItem`), permission and safe-zone checks,
 * quest progress and async coin access.
 */
internal object ScriptGame {

    // -- Messaging ---------------------------------------------------------

    fun notice(player: ServerPlayer, text: String) = Notices.notice(player, text)

    fun headline(player: ServerPlayer, title: String, subtitle: String, stayTicks: Int) =
        Notices.headline(player, title, subtitle, stayTicks)

    fun announce(text: String) = Notices.announce(text)

    /**
     * Send `event` + a JSON payload string to this player's mod client. The
     * payload string is parsed into JSON before it is handed to the link server.
     */
    fun sendToMod(player: ServerPlayer?, event: String, json: String?) {
        val uuid = player?.stringUUID
        // A null player or null json is passed on as null; malformed json makes Gson throw before
        // anything is sent.
        LinkServer.send(uuid, event, json?.let { JsonParser.parseString(it) })
    }

    // -- Items -------------------------------------------------------------

    /** Ids the give path can mint: the `GameItems` palette, sorted. */
    fun itemIds(): List<String> = GameItems.ALL.keys.sorted()

    /** Hand `player` `amount` (clamped to 1..64) of item `id`; `false` if `id` is unknown.
     *  Overflow that doesn't fit in the inventory drops at their feet. */
    fun giveItem(player: ServerPlayer, id: String, amount: Int): Boolean {
        // Clamped so 0 or negative gives 1 and 100 gives 64.
        val stack = Economy.create(id, amount.coerceIn(1, 64)) ?: return false
        if (!player.inventory.add(stack)) player.drop(stack, false)
        return true
    }

    // -- Permissions -------------------------------------------------------

    /** Whether the player holds the admin permission. */
    fun isAdmin(player: ServerPlayer): Boolean = Perms.has(player, Perms.ADMIN)

    /** The name of the safe zone the player stands in, or null outside any zone. */
    fun safeZone(player: ServerPlayer): String? = SafeZones.zoneAt(
        player.level(), player.x, player.y, player.z)?.name

    // -- Quests ------------------------------------------------------------

    /** Advance this player's quests matching `type` by `amount`. `target`
     *  narrows to one element/item; null matches any. */
    fun questProgress(player: ServerPlayer, type: String, target: String?, amount: Int) =
        Quests.progress(player, type, target, amount)

    // -- Coins (async) -----------------------------------------------------
    //
    // Each callback is invoked as (err, value) on the server thread:
    //   coinsAsync      -> the current balance
    //   addCoinsAsync   -> true once granted
    //   spendCoinsAsync -> whether the spend went through

    fun coinsAsync(player: ServerPlayer, callback: V8ValueFunction) {
        // Read the UUID on the calling thread; the worker only ever sees the string.
        val uuid = player.stringUUID
        // A missing row or a null balance both answer 0.
        later(callback, {
            it.from(Players).select(Players.balance)
                .where { Players.uuid eq UUID.fromString(uuid) }
                .map { row -> row[Players.balance] ?: 0L }.firstOrNull() ?: 0L
        }) { it }
    }

    fun addCoinsAsync(player: ServerPlayer, amount: Double, callback: V8ValueFunction) {
        val cb = callback.toClone() as V8ValueFunction
        val generation = ServerScripts.generation
        // toLong() truncates toward zero: 2.9 grants 2, and -1.5 becomes -1.
        Profiles.addCoins(player.stringUUID, amount.toLong()) { answer(cb, generation, null, true) }
    }

    fun spendCoinsAsync(player: ServerPlayer, amount: Double, callback: V8ValueFunction) {
        val cb = callback.toClone() as V8ValueFunction
        val generation = ServerScripts.generation
        Profiles.spendCoins(player.stringUUID, amount.toLong()) { ok -> answer(cb, generation, null, ok) }
    }

    /** Ship `work` to the db executor, then the answer (or error) to the script. */
    private fun <T> later(callback: V8ValueFunction, work: (org.ktorm.database.Database) -> T, map: (T) -> Any?) {
        // Clone the callback so the handle outlives this call; answer() closes it after the single
        // invocation.
        val cb = callback.toClone() as V8ValueFunction
        val generation = ServerScripts.generation
        // With no database the error is answered at once on the calling thread and the work never
        // runs.
        val db = Db.database ?: return answer(cb, generation, "The database isn't connected", null)
        Db.worker.execute {
            // A failing query is caught here and reaches the script as err instead of escaping the
            // worker task.
            val result = runCatching { work(db) }
            ServerScripts.onServerThread(generation) {
                // An exception without a message falls back to its toString().
                result.fold({ answer(cb, generation, null, map(it)) }, { answer(cb, generation, it.message ?: it.toString(), null) })
            }
        }
    }

    private fun answer(cb: V8ValueFunction, generation: Int, error: String?, value: Any?) {
        // If scripts were reloaded since the call, the generation no longer matches, so the clone
        // is closed without ever being invoked.
        if (generation != ServerScripts.generation) { runCatching { cb.close() }; return }
        cb.use { it.callVoid(null, error, value) }
    }

}
