package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.boolean
import org.ktorm.schema.double
import org.ktorm.schema.int
import org.ktorm.schema.text
import org.ktorm.schema.timestamp

/** Named places; an area is either a circle (x, z, radius) or a box (min/max corners). */
object Places : Table<Nothing>("places") {
    val id = text("id").primaryKey()
    val title = text("title")
    val kind = text("kind")
    val safe = boolean("safe")
    val world = text("world")
    val shape = text("shape")
    /**
     * The circle centre is a double pair with no y column. Box corners are int columns that
     * include minY and maxY.
     */
    val x = double("x")
    val z = double("z")
    val radius = double("radius")
    val minX = int("min_x")
    val minY = int("min_y")
    val minZ = int("min_z")
    val maxX = int("max_x")
    val maxY = int("max_y")
    val maxZ = int("max_z")
    val sound = jsonb("sound")
    val createdAt = timestamp("created_at")
}
