package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.long
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

/** Roster: one row per player in a clan, keyed by clan id and player uuid. */
object ClanMembers : Table<Nothing>("clan_members") {
    /**
     * The composite key allows one row per player per clan. It does not stop one player from being
     * in several clans.
     */
    val clanId = long("clan_id").primaryKey()
    val uuid = uuid("uuid").primaryKey()
    val name = text("name")
    val joinedAt = timestamp("joined_at")
}
