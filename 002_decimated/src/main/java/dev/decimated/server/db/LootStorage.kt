/*
 * Maps the loot_storage table for Ktorm: one row per UUID, holding a name, jsonb items and the
 * last update time.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

internal object LootStorage : Table<Nothing>("loot_storage") {
    val uuid = uuid("uuid").primaryKey()
    val name = text("name")
    val items = jsonb("items")
    val updatedAt = timestamp("updated_at")
}
