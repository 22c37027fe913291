package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.boolean
import org.ktorm.schema.int
import org.ktorm.schema.text

/**
 * Soldier posts, keyed by kind and name. [settings] holds the post's settings as JSON text.
 */
object SoldierPosts : Table<Nothing>("soldier_posts") {
    /**
     * Together with name, this forms a composite primary key. The same name may appear under
     * different kinds.
     */
    val kind = text("kind").primaryKey()
    val name = text("name").primaryKey()
    val enabled = boolean("enabled")
    val count = int("count")
    val outfit = text("outfit")
    /**
     * Stored as plain text rather than through the jsonb column type.
     */
    val settings = text("settings")
}
