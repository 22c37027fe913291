/*
 * Maps the graves table for Ktorm: each row, keyed by text, holds a world block position, owner
 * UUID and name, jsonb items and an expiry time.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.int
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

internal object Graves : Table<Nothing>("graves") {
    val key = text("key").primaryKey()
    val world = text("world")
    val x = int("x")
    val y = int("y")
    val z = int("z")
    val ownerUuid = uuid("owner_uuid")
    val ownerName = text("owner_name")
    val items = jsonb("items")
    val expiresAt = timestamp("expires_at")
}
