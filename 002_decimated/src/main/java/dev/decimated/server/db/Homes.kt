/*
 * Maps the homes table for Ktorm: one row per UUID key, with a world name and double coordinates.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.double
import org.ktorm.schema.text
import org.ktorm.schema.uuid

internal object Homes : Table<Nothing>("homes") {
    val uuid = uuid("uuid").primaryKey()
    val world = text("world")
    val x = double("x")
    val y = double("y")
    val z = double("z")
}
