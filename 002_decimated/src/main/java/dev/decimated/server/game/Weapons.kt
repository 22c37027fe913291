package dev.decimated.server.game

/**
 * The melee weapons by special id: what they hit for and what they do besides damage. The items
 * carry [Specs.damage], [Specs.speed] and [Specs.knockback] as attributes
 * ([dev.decimated.items.DecimatedItems]); [WeaponEffects] applies stuns and bleeding.
 */
object Weapons {

    /** [damage] in half-hearts, [speed] in swings a second, [bleedChance] per hit on a player. */
    class Specs(
        val damage: Double,
        val speed: Double,
        val description: String,
        val knockback: Double = 0.0,
        val stunSeconds: Int = 0,
        val bleedChance: Double = 0.0,
    )

    /**
     * A linked map, so iteration follows this listing. Damage times speed gives damage per second:
     * wooden_club 5.0 × 1.2 = 6, sledgehammer 10.0 × 0.7 = 7.
     */
    val ALL: Map<String, Specs> = linkedMapOf(
        "wooden_club" to Specs(5.0, 1.2, "A heavy branch. Better than your fists"),
        "screwdriver" to Specs(3.0, 2.0, "Quick jabs that can leave a wound", bleedChance = 0.15),
        "kitchen_knife" to Specs(4.0, 2.0, "Fast and sharp", bleedChance = 0.20),
        "police_baton" to Specs(4.0, 1.6, "Slows whatever it hits", stunSeconds = 2),
        "baseball_bat" to Specs(5.0, 1.2, "Knocks them back a long way", knockback = 1.0),
        "wrench" to Specs(5.0, 1.2, "Heavy steel", knockback = 0.5),
        "lead_pipe" to Specs(5.0, 1.2, "Heavy and plentiful", knockback = 0.5),
        "crowbar" to Specs(6.0, 1.2, "A sturdy all-rounder", knockback = 0.5),
        "spiked_bat" to Specs(6.0, 1.1, "Nails through a bat", knockback = 0.5, bleedChance = 0.25),
        "machete" to Specs(6.0, 1.6, "Long blade; cuts through barbed wire", bleedChance = 0.20),
        "hatchet" to Specs(6.0, 1.2, "A small axe that swings quickly"),
        "fire_axe" to Specs(9.0, 0.9, "Slow, and hits very hard"),
        "sledgehammer" to Specs(10.0, 0.7, "The slowest swing, the biggest hit", knockback = 1.5),
    )

    /**
     * Null for any id that isn't listed in ALL.
     */
    fun stats(kind: String): Specs? = ALL[kind]
}
