/*
 * Maps the kills table for Ktorm: each long-keyed row logs the killer's UUID and name, the
 * victim's type, UUID and name, the kill time and the weapon.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.long
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

internal object Kills : Table<Nothing>("kills") {
    val id = long("id").primaryKey()
    val killerUuid = uuid("killer_uuid")
    val killerName = text("killer_name")
    val victimType = text("victim_type")
    val victimUuid = uuid("victim_uuid")
    val victimName = text("victim_name")
    val killedAt = timestamp("killed_at")
    val weapon = text("weapon")
}
