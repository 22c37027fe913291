/*
 * Ktorm mapping of the clans table, one row per clan keyed by id, holding its name, name key, tag
 * and creation time.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.long
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

/** Clans; ClanMembers.clan_id refers to id. */
object Clans : Table<Nothing>("clans") {
    val id = long("id").primaryKey()
    val name = text("name")
    val nameKey = text("name_key")
    val tag = text("tag")
    /**
     * Uuid of the player who owns the clan.
     */
    val ownerUuid = uuid("owner_uuid")
    val createdAt = timestamp("created_at")
}
