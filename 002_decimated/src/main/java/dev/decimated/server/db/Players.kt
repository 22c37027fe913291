/*
 * Maps the players table for ktorm queries, binding each property to one column, with uuid marked
 * as the primary key. Column types are fixed here, so values written through these properties must
 * fit them: int counters hold 32-bit values, while balance, coins and most durations use long.
 */
package dev.decimated.server.db

import org.ktorm.schema.Table
import org.ktorm.schema.boolean
import org.ktorm.schema.double
import org.ktorm.schema.int
import org.ktorm.schema.long
import org.ktorm.schema.text
import org.ktorm.schema.timestamp
import org.ktorm.schema.uuid

/** Persisted player state and lifetime statistics, keyed by uuid. */
object Players : Table<Nothing>("players") {
    val uuid = uuid("uuid").primaryKey()
    val name = text("name")
    val firstSeen = timestamp("first_seen")
    val lastSeen = timestamp("last_seen")
    val balance = long("balance")
    val level = int("level")
    val highestLevel = int("highest_level")
    val infectedSeconds = int("infected_seconds")
    /**
     * Thirst is the only fractional stat in this table, held as a double.
     */
    val thirst = double("thirst")
    val bleeding = boolean("bleeding")
    val brokenLeg = boolean("broken_leg")
    val deaths = int("deaths")
    /**
     * Playtime and life lengths are seconds stored as long, whereas infectedSeconds above is only
     * an int.
     */
    val playtimeSeconds = long("playtime_seconds")
    val currentLifeSeconds = long("current_life_seconds")
    val longestLifeSeconds = long("longest_life_seconds")
    val nightsSurvived = int("nights_survived")
    val coinsEarned = long("coins_earned")
    val timesInfected = int("times_infected")
    val infectionsCured = int("infections_cured")
    val timesBled = int("times_bled")
    val legsBroken = int("legs_broken")
    val bandagesUsed = int("bandages_used")
    val medicineUsed = int("medicine_used")
    val drinksDrunk = int("drinks_drunk")
    val cansEaten = int("cans_eaten")
}
