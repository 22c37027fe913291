/*
 * Maps the waypoints table for Ktorm queries: one row per saved point, holding an owner UUID, a
 * name, a world, x/y/z doubles, an int color and a creation timestamp.
 */
package dev.decimated.server.db

import java.time.Instant
import java.util.UUID

import org.ktorm.schema.Column
import org.ktorm.schema.Table
import org.ktorm.schema.double
import org.ktorm.schema.int
import org.ktorm.schema.long
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

/**
 * Per-player saved waypoints. `uuid` is the owner.
 */
object Waypoints : Table<Nothing>("waypoints") {
    /**
     * Only this column is marked as the primary key, so Ktorm identifies a row by id alone.
     */
    val id = long("id").primaryKey()
    val uuid = uuid("uuid")
    val name = text("name")
    val world = text("world")
    val x = double("x")
    val y = double("y")
    val z = double("z")
    val color = int("color")
    val createdAt = timestamp("created_at")
}
