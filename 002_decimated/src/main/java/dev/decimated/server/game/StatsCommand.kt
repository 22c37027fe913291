/*
 * Shows survival statistics for the sender or for a named online player. The command resolves the
 * target, then passes Db.async a query lambda and a callback. The query lambda reads the target's
 * Players row, the total of their Kills rows, and their landmine kills grouped by victim type, and
 * returns all three as a Triple. The callback unpacks that Triple and tells the sender one heading
 * plus six lines of stats.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandCtx
import dev.decimated.server.core.CommandError
import dev.decimated.server.core.GameCommand
import dev.decimated.server.core.Server
import dev.decimated.server.core.Time
import dev.decimated.server.core.Util
import dev.decimated.server.core.tell
import dev.decimated.server.db.Db
import dev.decimated.server.db.Kills
import dev.decimated.server.db.Players
import java.util.UUID
import net.minecraft.server.level.ServerPlayer
import org.ktorm.dsl.and
import org.ktorm.dsl.associate
import org.ktorm.dsl.count
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.groupBy
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.where
import org.ktorm.dsl.QueryRowSet
import org.ktorm.schema.Column

/** Survival stats: own stats, or an online player's, read from the Players and Kills tables. */
class StatsCommand : GameCommand("stats") {
    override val usage = "/stats [player]"
    override val cooldownSeconds = 3
    override val requiresDatabase = true

    override fun run(ctx: CommandCtx): Boolean {
        val sender = ctx.requirePlayer()
        // With no argument the sender is the target. A name that matches no online player throws
        // CommandError, so nothing is queried.
        val target = ctx.arg(0)?.let { Server.playerByName(it) ?: throw CommandError("$it isn't online.") } ?: sender
        val uuid = UUID.fromString(target.uuidString)
        val fallbackName = target.playerName

        data class Stats(
            val name: String,
            val deaths: Long, val nights: Long,
            val playtime: Long, val current: Long, val longest: Long,
            val coins: Long, val infected: Long, val cured: Long,
            val bled: Long, val broken: Long, val bandages: Long, val medicine: Long,
            val drinks: Long, val cans: Long,
        )
        // The Stats class is local to run, so only this query and its callback use it.
        Db.async("Loading ${fallbackName}'s survival stats", { db ->
            val row = db.from(Players).select()
                .where { Players.uuid eq uuid }
                .map { r ->
                    fun get(c: Column<*>) = (r[c] as? Number)?.toLong() ?: 0L
                    Stats(
                        r[Players.name] ?: fallbackName,
                        get(Players.deaths), get(Players.nightsSurvived),
                        get(Players.playtimeSeconds), get(Players.currentLifeSeconds), get(Players.longestLifeSeconds),
                        get(Players.coinsEarned),
                        get(Players.timesInfected), get(Players.infectionsCured),
                        get(Players.timesBled), get(Players.legsBroken),
                        get(Players.bandagesUsed), get(Players.medicineUsed),
                        get(Players.drinksDrunk), get(Players.cansEaten),
                    )
                }.firstOrNull()
            /**
             * This counts every kill by the target with any weapon, reading the count from the
             * first column of the single result row.
             */
            val kills = db.from(Kills).select(count())
                .where { Kills.killerUuid eq uuid }.map { it.getInt(1) }.first()
            /**
             * This builds a map from victim type to landmine kill count. A row with a null victim
             * type is stored under the empty-string key.
             */
            val mineKills = db.from(Kills)
                .select(Kills.victimType, count())
                .where { (Kills.killerUuid eq uuid) and (Kills.weapon eq "landmine") }
                .groupBy(Kills.victimType)
                .associate { (it[Kills.victimType] ?: "") to it.getInt(2) }
            Triple(row, kills, mineKills)
        }) { (row, kills, mineKills) ->
            if (row == null) {
                // When the target has no Players row, the callback tells the sender only if
                // Server.player still finds them by UUID string, then stops.
                if (Server.player(sender.uuidString) != null) tell(sender, "&cNo stats yet.")
                return@async
            }
            // For example, ZOMBIE=3 and ZOMBIE_VILLAGER=1 give 4. With SKELETON=2 also present,
            // the landmine total below is 6, but only 4 zombies and 0 players are itemised.
            val zombieKills = (mineKills["ZOMBIE"] ?: 0) + (mineKills["ZOMBIE_VILLAGER"] ?: 0)
            tell(sender, "&6&l${row.name}'s survival record")
            tell(sender, "&7Kills: &f${Util.formatNumber(kills)}  " +
                "&7Deaths: &f${Util.formatNumber(row.deaths)}  " +
                "&7Nights survived: &f${Util.formatNumber(row.nights)}")
            tell(sender, "&7Playtime: &f${row.playtime.duration()}  " +
                "&7This life: &f${row.current.duration()}  " +
                "&7Longest life: &f${row.longest.duration()}")
            tell(sender, "&7Coins earned: &a${Util.formatNumber(row.coins)}")
            tell(sender, "&7Landmine kills: &f${Util.formatNumber(mineKills.values.sum())} " +
                "&8(&f${Util.formatNumber(zombieKills)} &7zombies, " +
                "&f${Util.formatNumber(mineKills["PLAYER"] ?: 0)} &7players&8)")
            tell(sender, "&7Infected: &f${row.infected}x &8(&f${row.cured} &7cured&8)  " +
                "&7Bled: &f${row.bled}x  &7Broken legs: &f${row.broken}")
            tell(sender, "&7Bandages: &f${row.bandages}  &7Medicine: &f${row.medicine}  " +
                "&7Drinks: &f${row.drinks}  &7Cans: &f${row.cans}")
        }
        // This returns true whether or not a stats row exists, because a missing row is reported
        // from the callback instead.
        return true
    }

    /**
     * Names are suggested only while typing the first argument, filtered by the text typed so far.
     */
    override fun tab(ctx: CommandCtx): List<String> =
        if (ctx.args.size == 1) Util.playerNames(ctx.arg(0).orEmpty()) else emptyList()

    /**
     * Seconds are converted to milliseconds for Time.formatDuration, so 90 becomes 90000. Zero or
     * negative values print "0s".
     */
    private fun Long.duration(): String = if (this > 0) Time.formatDuration(this * 1000) else "0s"
}
