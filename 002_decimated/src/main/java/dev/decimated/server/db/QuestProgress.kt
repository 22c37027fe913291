package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.boolean
import org.ktorm.schema.int
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

/** Quest progress per player, keyed by player uuid and quest id. */
object QuestProgress : Table<Nothing>("quest_progress") {
    /**
     * uuid and questId are both marked primaryKey, which gives a composite key with one row per
     * player and quest.
     */
    val uuid = uuid("uuid").primaryKey()
    val questId = text("quest_id").primaryKey()
    val progress = int("progress")
    val completed = boolean("completed")
    val startedAt = timestamp("started_at")
    val completedAt = timestamp("completed_at")
}
