/*
 * Maps the loot_chests table for Ktorm: each text-keyed chest holds a category, last refill time,
 * float yaw, model text and jsonb items.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.float
import org.ktorm.schema.text
import org.ktorm.schema.timestamp

internal object LootChests : Table<Nothing>("loot_chests") {
    val key = text("key").primaryKey()
    val category = text("category")
    val lastFilled = timestamp("last_filled")
    val yaw = float("yaw")
    val model = text("model")
    val items = jsonb("items")
}
