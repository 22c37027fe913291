package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.text
import org.ktorm.schema.uuid
import org.ktorm.schema.timestamp

/** Placed traps, keyed by [key], with their kind, owner and placement time. */
object Traps : Table<Nothing>("traps") {
    val key = text("key").primaryKey()
    val kind = text("kind")
    /**
     * This is a uuid column, so it is read and written as a UUID, not as text.
     */
    val ownerUuid = uuid("owner_uuid")
    val ownerName = text("owner_name")
    /**
     * This is a timestamp column. Through the script handle it arrives as epoch milliseconds.
     */
    val placedAt = timestamp("placed_at")
}
