/*
 * Keeps player clans in three in-memory maps that mirror the clans and clan_members tables, and
 * offers player and admin commands to create, join, leave, kick, transfer, rename and disband
 * them. Each command validates against the maps on the calling thread and throws CommandError or
 * reports a message on failure. It then writes through Db.async and changes the maps, refreshes
 * display names and messages the clan only in the completion callback. start() must run before
 * anything else: it loads both tables and registers the handlers for friendly-fire cancelling, the
 * name tag and login name sync.
 */
package dev.decimated.server.game

import dev.decimated.server.core.CommandError
import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Text
import dev.decimated.server.core.tell
import dev.decimated.server.db.ClanMembers
import dev.decimated.server.db.Db
import dev.decimated.server.db.Clans as ClanTable
import java.time.Instant
import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.projectile.Projectile
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import org.ktorm.dsl.and
import org.ktorm.dsl.delete
import org.ktorm.dsl.eq
import org.ktorm.dsl.from
import org.ktorm.dsl.insert
import org.ktorm.dsl.map
import org.ktorm.dsl.select
import org.ktorm.dsl.update

// Clans: small groups of players who can't hurt each other and show
// a [TAG] before their name. Every change is written to the database;
// the in-memory maps are a copy of it, loaded in start().
object Clans {
    private val log = Log("Clans")

    /**
     * Checked by invite, accept and adminAdd; the creation paths always start a clan with exactly
     * one member.
     */
    const val MAX_MEMBERS = 8
    /**
     * 5 × 60 × 1000 = 300,000 ms, added to the current epoch time when an invite is stored.
     */
    private const val INVITE_LIFETIME_MS = 5 * 60 * 1000L

    /**
     * name is mutable because syncName overwrites it when a member logs in under a new name;
     * joinedAt is taken from Instant.now() when the Member is built in memory.
     */
    class Member(val uuid: String, var name: String, val joinedAt: Instant)

    /**
     * Callbacks mutate one shared instance in place: members by join/leave, name and tag by
     * adminRename, ownerUuid by transfer and adminOwner. Any reference a caller holds sees those
     * changes.
     */
    class Clan(
        val id: Long,
        var name: String,
        var tag: String,
        var ownerUuid: String,
        val members: MutableList<Member>,
    )

    /**
     * 3 to 16 ASCII letters, digits or underscores, e.g. "Iron_Wolves" passes, "ab" and "Iron
     * Wolves" fail.
     */
    private val NAME = Regex("^[A-Za-z0-9_]{3,16}$")
    /**
     * Letters or digits only, both cases accepted, so checking before or after uppercase() gives
     * the same answer.
     */
    private val TAG = Regex("^[A-Za-z0-9]{2,4}$")

    /**
     * Must agree with clanByPlayer: a uuid maps to an id here only while that player is in the
     * clan's members list.
     */
    private val clans = HashMap<Long, Clan>()                 // id -> clan
    private val clanByPlayer = HashMap<String, Long>()        // uuid -> clan id
    /**
     * One pending invite per player; a second invite replaces the first. The expiry is an
     * epoch-millisecond deadline.
     */
    private val invites = HashMap<String, Pair<Long, Long>>() // uuid -> (clan, expiry)

    /**
     * Overwrites existing entries, so re-indexing a clan already present changes nothing.
     */
    private fun index(clan: Clan) {
        clans[clan.id] = clan
        clan.members.forEach { clanByPlayer[it.uuid] = clan.id }
    }

    private fun unindex(clan: Clan) {
        clans.remove(clan.id)
        clan.members.forEach { clanByPlayer.remove(it.uuid) }
    }

    /**
     * Only online players are reached, and membership is judged by clanByPlayer, so callers must
     * message before unindexing a clan.
     */
    private fun tellClan(clan: Clan, message: String) {
        Server.players()
            .filter { clanByPlayer[it.uuidString] == clan.id }
            .forEach { tell(it, message) }
    }

    /**
     * A null clan refreshes every online player. Callers index first so the NameFormat handler
     * already sees the new tag.
     */
    private fun refreshNames(clan: Clan?) {
        Server.players()
            .filter { clan == null || clan.members.any { m -> m.uuid == it.uuidString } }
            .forEach { it.refreshDisplayName() }
    }

    private fun refreshName(uuid: String) = Server.player(uuid)?.refreshDisplayName()

    /**
     * Null when the player has no clan, or when their id no longer has a clan in the map.
     */
    fun of(uuid: String): Clan? = clanByPlayer[uuid]?.let { clans[it] }

    /**
     * Two clanless players return false, so the damage handler never treats them as clanmates.
     */
    fun same(a: String, b: String): Boolean {
        val ca = clanByPlayer[a] ?: return false
        val cb = clanByPlayer[b] ?: return false
        return ca == cb
    }

    // Owner or clanmate.
    fun friends(owner: String, player: String) = owner == player || same(owner, player)

    /**
     * Matches the text against both name and tag, ignoring case. So create's find(name) also
     * rejects a name equal to another clan's tag, e.g. "wolf" against tag WOLF.
     */
    fun find(name: String): Clan? =
        clans.values.firstOrNull {
            it.name.equals(name, true) || it.tag.equals(name, true)
        }

    /**
     * Largest clans first; ties follow HashMap iteration order.
     */
    fun list(): List<Clan> = clans.values.sortedByDescending { it.members.size }

    private fun requireOwn(player: ServerPlayer) =
        of(player.uuidString) ?: throw CommandError("You're not in a clan.")

    private fun requireOwner(player: ServerPlayer): Clan {
        val clan = requireOwn(player)
        if (clan.ownerUuid != player.uuidString) throw CommandError("Only the clan owner can do that.")
        return clan
    }

    /**
     * Matches the stored member name, which only updates when that member logs in (syncName).
     */
    private fun memberNamed(clan: Clan, name: String): Member =
        clan.members.firstOrNull { it.name.equals(name, true) }
            ?: throw CommandError("$name isn't in your clan.")

    /**
     * All checks run before any write. then is called only after the rows exist, the clan is
     * indexed and the founder is still online.
     */
    fun create(player: ServerPlayer, name: String, tagText: String, then: (Clan) -> Unit) {
        val uuid = player.uuidString
        if (of(uuid) != null) throw CommandError("Leave your current clan first.")
        if (!name.matches(NAME)) throw CommandError("Clan names are 3-16 letters, numbers or underscores.")
        if (!tagText.matches(TAG)) throw CommandError("Tags are 2-4 letters or numbers.")
        // Tags are stored uppercase; find compares ignoring case, so "wlf" and "WLF" collide.
        val tag = tagText.uppercase()
        if (find(name) != null || find(tag) != null) throw CommandError("That clan name or tag is taken.")

        // Read here, on the calling thread, so the database block doesn't touch the player object.
        val playerName = player.playerName

        Db.async("Creating a clan", { db ->
            try {
                // The clan and its first member are one transaction: they're
                // born together, and none of it exists if it fails.
                db.useTransaction { tx ->
                    val id = tx.connection.prepareStatement(
                        "INSERT INTO clans (name, name_key, tag, owner_uuid) VALUES (?, ?, ?, ?::uuid) RETURNING id"
                    ).use { s ->
                        s.setString(1, name)
                        // name_key holds the lowercased name; adminRename updates it together with
                        // name.
                        s.setString(2, name.lowercase())
                        s.setString(3, tag)
                        s.setString(4, uuid)
                        // RETURNING yields a single row; next() moves onto it and column 1 is the
                        // new clan id.
                        s.executeQuery().use { it.next(); it.getLong(1) }
                    }

                    tx.connection.prepareStatement(
                        "INSERT INTO clan_members (clan_id, uuid, name) VALUES (?, ?::uuid, ?)"
                    ).use { s ->
                        s.setLong(1, id)
                        s.setString(2, uuid)
                        s.setString(3, playerName)
                        s.executeUpdate()
                    }

                    // The id becomes the result of the transaction and of the async block.
                    id
                }
            } catch (e: Exception) {
                // A duplicate key means the name or tag was taken meanwhile.
                if (!(e.message ?: "").contains("duplicate key") &&
                    !(e.cause?.message ?: "").contains("duplicate key")
                ) throw e
                // Null tells the callback the name or tag was taken; every other exception is
                // rethrown to Db.async.
                null
            }
        }) { id ->
            val founder = Server.player(uuid) ?: return@async
            if (id == null) {
                tell(founder, "&cThat clan name or tag is taken.")
                return@async
            }

            val clan = Clan(id, name, tag, uuid, mutableListOf(Member(uuid, playerName, Instant.now())))
            index(clan)
            refreshNames(clan)
            log.info("$playerName founded $name [$tag]")
            // Runs after index, so of() already returns the new clan for the founder.
            then(clan)
        }
    }

    // Invites expire after INVITE_LIFETIME_MS.
    fun invite(owner: ServerPlayer, target: ServerPlayer): Clan {
        // These checks see the state at invite time; accept repeats the membership and size checks
        // because members can join in between.
        val clan = requireOwner(owner)
        if (target.uuidString == owner.uuidString) throw CommandError("You're already in your clan.")
        if (of(target.uuidString) != null) throw CommandError("${target.playerName} is already in a clan.")
        if (clan.members.size >= MAX_MEMBERS) throw CommandError("Clans are limited to $MAX_MEMBERS members.")

        // Pair of (clan id, now + 300,000 ms).
        invites[target.uuidString] = clan.id to System.currentTimeMillis() + INVITE_LIFETIME_MS
        return clan
    }

    fun accept(player: ServerPlayer, then: (Clan) -> Unit) {
        val uuid = player.uuidString
        // The invite is removed before the expiry and clan checks, so a failed accept still uses
        // it up. It fails when the deadline has passed or the clan has since been disbanded.
        val clan = invites.remove(uuid)
            ?.takeIf { it.second > System.currentTimeMillis() }
            ?.let { clans[it.first] }
            ?: throw CommandError("You have no clan invite, or it expired.")

        if (of(uuid) != null) throw CommandError("Leave your current clan first.")
        if (clan.members.size >= MAX_MEMBERS) throw CommandError("That clan is full now.")

        // Built before the write so the database row and the in-memory member share one joinedAt.
        val member = Member(uuid, player.playerName, Instant.now())

        Db.async("Joining a clan", { db ->
            db.insert(ClanMembers) {
                set(it.clanId, clan.id)
                set(it.uuid, UUID.fromString(uuid))
                set(it.name, member.name)
                set(it.joinedAt, member.joinedAt)
            }
        }) {
            // Memory changes only after the insert succeeds.
            clan.members.add(member)
            clanByPlayer[uuid] = clan.id
            refreshName(uuid)
            tellClan(clan, "&a${member.name} joined the clan.")
            log.info("${member.name} joined ${clan.name}")
            then(clan)
        }
    }

    /**
     * Shared by leave, kick and adminKick. The delete matches both clan id and uuid, so it never
     * touches another clan's row.
     */
    private fun removeMember(clan: Clan, uuid: String, then: () -> Unit) {
        Db.async("Leaving a clan", { db ->
            db.delete(ClanMembers) { (it.clanId eq clan.id) and (it.uuid eq UUID.fromString(uuid)) }
        }) {
            // removeAll rather than remove, so duplicate entries for one uuid would all go.
            clan.members.removeAll { it.uuid == uuid }
            clanByPlayer.remove(uuid)
            refreshName(uuid)
            then()
        }
    }

    /**
     * The callback deletes only the clans row by id.
     */
    fun disband(owner: ServerPlayer, then: (Clan) -> Unit) {
        val clan = requireOwner(owner)

        Db.async("Disbanding a clan", { db ->
            db.delete(ClanTable) { it.id eq clan.id }
        }) {
            // Must precede unindex: afterwards clanByPlayer no longer maps the members, and
            // tellClan would reach nobody.
            tellClan(clan, "&c${clan.name} has been disbanded.")
            // The uuids are copied before unindex. The members list itself is never cleared, so
            // the Clan passed to then still lists them.
            val members = clan.members.map { it.uuid }
            unindex(clan)
            members.forEach(::refreshName)
            log.info("${owner.playerName} disbanded ${clan.name}")
            then(clan)
        }
    }

    // leave also handles the owner: while they're alone in the clan,
    // leaving disbands it.
    fun leave(player: ServerPlayer, then: (Clan, disbanded: Boolean) -> Unit) {
        val clan = requireOwn(player)
        if (clan.ownerUuid == player.uuidString) {
            // An owner with others must hand over first; an owner alone goes through disband, and
            // then gets disbanded = true.
            if (clan.members.size > 1) {
                throw CommandError("Transfer ownership first: /clan transfer <player>.")
            }
            disband(player) { c -> then(c, true) }
            return
        }

        removeMember(clan, player.uuidString) {
            tellClan(clan, "&e${player.playerName} left the clan.")
            log.info("${player.playerName} left ${clan.name}")
            then(clan, false)
        }
    }

    /**
     * The name is matched case-insensitively against stored member names.
     */
    fun kick(owner: ServerPlayer, name: String, then: (Member) -> Unit) {
        val clan = requireOwner(owner)
        val member = memberNamed(clan, name)
        if (member.uuid == clan.ownerUuid) throw CommandError("You can't kick yourself. Use /clan disband.")

        removeMember(clan, member.uuid) {
            tellClan(clan, "&e${member.name} was kicked from the clan.")
            Server.player(member.uuid)?.let { tell(it, "&cYou were kicked from ${clan.name}.") }
            log.info("${owner.playerName} kicked ${member.name} from ${clan.name}")
            then(member)
        }
    }

    /**
     * The old owner stays in members; only ownerUuid changes.
     */
    fun transfer(owner: ServerPlayer, name: String, then: (Member) -> Unit) {
        val clan = requireOwner(owner)
        val member = memberNamed(clan, name)
        if (member.uuid == clan.ownerUuid) throw CommandError("You already own the clan.")

        Db.async("Transferring a clan", { db ->
            db.update(ClanTable) {
                set(it.ownerUuid, UUID.fromString(member.uuid))
                where { it.id eq clan.id }
            }
        }) {
            clan.ownerUuid = member.uuid
            tellClan(clan, "&a${member.name} now owns the clan.")
            log.info("${owner.playerName} handed ${clan.name} to ${member.name}")
            then(member)
        }
    }

    // ---- Admin management -----------------------------------------
    //
    // Input is validated here the same way as for the player commands.

    // Anyone who has ever played here, by name: online players first,
    // then the database.
    fun lookup(name: String, then: (Pair<String, String>?) -> Unit) {
        // An online match returns at once, without touching the database; the callback then runs
        // on the calling thread.
        Server.players()
            .firstOrNull { it.playerName.equals(name, true) }
            ?.let { then(it.uuidString to it.playerName); return }

        Db.async("Finding a player", { db ->
            db.useConnection { c ->
                c.prepareStatement(
                    "SELECT uuid, name FROM players WHERE lower(name) = lower(?) LIMIT 1"
                ).use { s ->
                    s.setString(1, name)
                    // Null when no row matches; the pair is (uuid text, stored name).
                    s.executeQuery().use { r ->
                        if (r.next()) r.getString("uuid") to r.getString("name") else null
                    }
                }
            }
        }, then)
    }

    // A clan's name and tag are unique across clans (case-insensitive);
    // `except` excuses a clan from colliding with itself when renaming.
    private fun check(name: String, tag: String, except: Clan? = null): String? {
        // Returns the error message, or null when the name and tag are usable.
        if (!name.matches(NAME)) return "Clan names are 3-16 letters, numbers or underscores."
        if (!tag.matches(TAG)) return "Tags are 2-4 letters or numbers."
        // Four comparisons stop either value from equalling any existing name or tag. The identity
        // check lets a clan keep its own, e.g. renaming Wolves [WLF] to Wolfpack [WLF].
        val clash = clans.values.any {
            it !== except && (
                it.name.equals(name, true) ||
                it.tag.equals(tag, true) ||
                it.name.equals(tag, true) ||
                it.tag.equals(name, true)
            )
        }
        return if (clash) "That clan name or tag is taken." else null
    }

    /**
     * Validation, the owner lookup and the write run in that order; the owner's clan membership is
     * checked inside the lookup callback, after any database read.
     */
    fun adminCreate(name: String, tagText: String, owner: String, done: (String?) -> Unit) {
        val tag = tagText.uppercase()
        check(name, tag)?.let { done(it); return }

        lookup(owner) { player ->
            if (player == null) { done("Nobody called $owner has played here."); return@lookup }
            val (uuid, playerName) = player

            if (of(uuid) != null) { done("$playerName is already in a clan."); return@lookup }

            Db.async("Creating a clan", { db ->
                db.useTransaction { tx ->
                    val id = tx.connection.prepareStatement(
                        "INSERT INTO clans (name, name_key, tag, owner_uuid) VALUES (?, ?, ?, ?::uuid) RETURNING id"
                    ).use { s ->
                        s.setString(1, name)
                        s.setString(2, name.lowercase())
                        s.setString(3, tag)
                        s.setString(4, uuid)
                        s.executeQuery().use { it.next(); it.getLong(1) }
                    }
                    tx.connection.prepareStatement(
                        "INSERT INTO clan_members (clan_id, uuid, name) VALUES (?, ?::uuid, ?)"
                    ).use { s ->
                        s.setLong(1, id)
                        s.setString(2, uuid)
                        s.setString(3, playerName)
                        s.executeUpdate()
                    }
                    id
                }
            }) { id ->
                val clan = Clan(id, name, tag, uuid, mutableListOf(Member(uuid, playerName, Instant.now())))
                index(clan)
                refreshNames(clan)
                log.info("An admin founded $name [$tag] for $playerName")
                done(null)
            }
        }
    }

    fun byId(id: Long): Clan? = clans[id]

    /**
     * Name, name_key and tag are written in one update; memory changes and the clan is told only
     * after it succeeds.
     */
    fun adminRename(clan: Clan, name: String, tagText: String, done: (String?) -> Unit) {
        val tag = tagText.uppercase()
        check(name, tag, except = clan)?.let { done(it); return }

        Db.async("Renaming a clan", { db ->
            db.update(ClanTable) {
                set(it.name, name)
                set(it.nameKey, name.lowercase())
                set(it.tag, tag)
                where { it.id eq clan.id }
            }
        }) {
            clan.name = name
            clan.tag = tag
            refreshNames(clan)
            tellClan(clan, "&aYour clan is now &f$name &8[&a$tag&8]&a.")
            done(null)
        }
    }

    /**
     * The size limit is checked before the lookup; no invite is needed.
     */
    fun adminAdd(clan: Clan, name: String, done: (String?) -> Unit) {
        if (clan.members.size >= MAX_MEMBERS) { done("Clans are limited to $MAX_MEMBERS members."); return }

        lookup(name) { player ->
            if (player == null) { done("Nobody called $name has played here."); return@lookup }
            val (uuid, playerName) = player

            // of(uuid) is called twice; both read the same map on the same thread.
            if (of(uuid) != null) { done("$playerName is already in ${of(uuid)?.name}."); return@lookup }

            val member = Member(uuid, playerName, Instant.now())
            Db.async("Adding to a clan", { db ->
                db.insert(ClanMembers) {
                    set(it.clanId, clan.id)
                    set(it.uuid, UUID.fromString(uuid))
                    set(it.name, playerName)
                    set(it.joinedAt, member.joinedAt)
                }
            }) {
                clan.members.add(member)
                clanByPlayer[uuid] = clan.id
                refreshName(uuid)
                tellClan(clan, "&a$playerName joined the clan.")
                done(null)
            }
        }
    }

    /**
     * Checked in order: not a member, owner with others left, last member (disbands the clan),
     * then a plain removal. E.g. an owner alone has size 1, passes the owner check and disbands.
     */
    fun adminKick(clan: Clan, uuid: String, done: (String?) -> Unit) {
        val member = clan.members.firstOrNull { it.uuid == uuid }
            ?: run { done("They're not in that clan."); return }
        // An owner can only be removed when no one else remains.
        if (uuid == clan.ownerUuid && clan.members.size > 1) {
            done("Make someone else the owner first (or disband it).")
            return
        }
        // The last member to go takes the clan with them.
        if (clan.members.size == 1) { adminDisband(clan, done); return }

        removeMember(clan, uuid) {
            tellClan(clan, "&e${member.name} was removed from the clan.")
            Server.player(uuid)?.let { tell(it, "&cYou were removed from ${clan.name}.") }
            done(null)
        }
    }

    // Makes a member of the clan its owner.
    fun adminOwner(clan: Clan, uuid: String, done: (String?) -> Unit) {
        val member = clan.members.firstOrNull { it.uuid == uuid }
            ?: run { done("They're not in that clan."); return }

        Db.async("Transferring a clan", { db ->
            db.update(ClanTable) {
                set(it.ownerUuid, UUID.fromString(uuid))
                where { it.id eq clan.id }
            }
        }) {
            clan.ownerUuid = uuid
            tellClan(clan, "&a${member.name} now owns the clan.")
            done(null)
        }
    }

    /**
     * Same steps as disband, without an owner check.
     */
    fun adminDisband(clan: Clan, done: (String?) -> Unit) {
        Db.async("Disbanding a clan", { db ->
            db.delete(ClanTable) { it.id eq clan.id }
        }) {
            tellClan(clan, "&c${clan.name} has been disbanded.")
            val members = clan.members.map { it.uuid }
            unindex(clan)
            members.forEach(::refreshName)
            log.info("An admin disbanded ${clan.name}")
            done(null)
        }
    }

    /**
     * Goes to every online member, the sender included.
     */
    fun chat(player: ServerPlayer, message: String) {
        val clan = requireOwn(player)
        tellClan(clan, "&8[&a${clan.tag}&8] &b${player.playerName}&7: &f$message")
    }

    /**
     * Memory is updated at once; the database write is queued with Db.later and matches rows by
     * uuid alone.
     */
    private fun syncName(player: ServerPlayer) {
        val clan = of(player.uuidString) ?: return
        val member = clan.members.firstOrNull { it.uuid == player.uuidString } ?: return
        if (member.name == player.playerName) return

        member.name = player.playerName
        val uuid = player.uuidString
        Db.later("Updating a clan member's name", { db ->
            db.update(ClanMembers) {
                set(it.name, member.name)
                where { it.uuid eq UUID.fromString(uuid) }
            }
        })
    }

    /**
     * Db.now returns the result directly; a null result leaves the current maps untouched.
     */
    private fun load() {
        val loaded = Db.now("Loading clans") { db ->
            // Two flat reads instead of N+1: every clan, and every
            // membership row, then matched up here.
            val byClan = db.from(ClanMembers)
                .select()
                .map {
                    // Rows with no name read as "?", and rows with no join time take the load
                    // time.
                    it[ClanMembers.clanId]!! to Member(
                        uuid = it[ClanMembers.uuid].toString(),
                        name = it[ClanMembers.name] ?: "?",
                        joinedAt = it[ClanMembers.joinedAt] ?: Instant.now()
                    )
                }
                .groupBy({ it.first }, { it.second })

            // Clans with no membership rows get an empty members list.
            db.from(ClanTable).select().map {
                val id = it[ClanTable.id]!!
                Clan(
                    id = id,
                    name = it[ClanTable.name]!!,
                    tag = it[ClanTable.tag]!!,
                    ownerUuid = it[ClanTable.ownerUuid].toString(),
                    members = byClan[id].orEmpty().toMutableList()
                )
            }
        } ?: return

        // Copied with toList because unindex removes from clans while the loop runs; this clears
        // clanByPlayer as well. Pending invites are kept.
        clans.values.toList().forEach(::unindex)
        loaded.forEach(::index)
        log.info("Loaded ${loaded.size} clan(s)")
    }

    fun start() {
        load()

        // Your clanmates never hurt you — arrows included.
        Events.on<LivingIncomingDamageEvent>(EventPriority.HIGH) { e ->
            val victim = e.entity as? ServerPlayer ?: return@on
            val attacker =
                e.source.entity as? ServerPlayer
                    ?: (e.source.directEntity as? Projectile)?.owner as? ServerPlayer
                    ?: return@on

            // The attacker != victim test lets self-damage, such as one's own arrow, still apply.
            if (attacker != victim && same(attacker.uuidString, victim.uuidString)) {
                // Cancelled at HIGH priority, so handlers registered at lower priority run after
                // this cancel.
                e.isCanceled = true
            }
        }

        // The clan tag in front of the display name.
        Events.on<PlayerEvent.NameFormat>(EventPriority.NORMAL) { e ->
            val clan = of(e.entity.stringUUID) ?: return@on
            // Prepends the tag in brackets; &r resets formatting so the original name keeps its
            // own style.
            e.displayname = Component.empty().append(Text.of("&8[&b${clan.tag}&8] &r")).append(e.displayname)
        }

        // Non-server players are ignored.
        Events.on<PlayerEvent.PlayerLoggedInEvent>(EventPriority.NORMAL) { e ->
            (e.entity as? ServerPlayer)?.let(::syncName)
        }
    }
}
