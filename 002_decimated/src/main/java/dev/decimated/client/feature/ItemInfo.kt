/*
 * Adds extra colored lines to item tooltips for items whose model number has an entry in a fixed
 * table. On each tooltip event, `tooltip` checks the user setting, reads the stack's model number
 * through `DecimatedItems`, looks up that number's line list and inserts the lines just below the
 * first tooltip entry, keeping their order. Every table string begins with one of the section-sign
 * color codes below. Some strings switch color partway through by embedding another code.
 */
package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.Settings
import dev.decimated.items.DecimatedItems
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent
import kotlin.math.min

/**
 * A singleton whose only state is the read-only table and constants, so repeated tooltip calls
 * share nothing that changes.
 */
object ItemInfo : Feature() {
    // Tooltip color codes.
    private const val USE = "§7"    // the base case: what does this do
    /**
     * Marks benefits. Within one string, text takes the color of the most recent code before it:
     * in "${USE}Right-click: ${GOOD}heals 4 hearts", the prefix is gray and the effect is green.
     */
    private const val GOOD = "§a"
    /**
     * Also used mid-string to color only the risky part, as in the trap lines where USE resumes
     * after the warning.
     */
    private const val WARN = "§c"   // drawbacks / risks
    /**
     * Wherever a list has a TIP line, it is the last entry, after the effect lines.
     */
    private const val TIP = "§8"    // a short how-to, whenever one helps

    // Extra tooltip lines by model number. Format: first line is what the
    // item DOES, one line at a time, then a counterplay or how-to tip if there
    // is one.
    private val INFO: Map<Int, List<String>> = mapOf(
        // Medical.
        74301 to listOf("${USE}Right-click: ${GOOD}heals 4 hearts", "${GOOD}Stops bleeding"),
        74302 to listOf("${USE}Right-click: ${GOOD}fixes a broken leg"),
        74303 to listOf("${USE}Right-click: ${GOOD}cures infection"),
        74305 to listOf("${USE}Right-click: ${GOOD}Regeneration II for 10s"),
        74309 to listOf("${USE}Right-click: ${GOOD}full health", "${GOOD}Stops bleeding, fixes broken legs"),

        // Stims
        74308 to listOf("${USE}Right-click: ${GOOD}Speed II and Strength", WARN + "Then a crash"),

        // Drinks.
        74304 to listOf("${USE}Drink: ${GOOD}+35 thirst"),
        74306 to listOf("${USE}Drink: ${GOOD}+25 thirst${USE}, a short speed boost"),
        74316 to listOf("${USE}Drink: ${GOOD}+15 thirst${USE}, a long speed boost", "${WARN}Then a crash"),

        // Food.
        74317 to listOf("${USE}Eat: food and a short speed boost"),
        74307 to listOf("${USE}Eat: very filling"),
        74311 to listOf("${USE}Eat: very filling"),
        74310 to listOf("${USE}Eat: filling, ${GOOD}some thirst"),
        74312 to listOf("${USE}Eat: filling, ${GOOD}some thirst"),

        // Melee.
        74322 to listOf(WARN + "15% chance to cause bleeding"),
        74326 to listOf(WARN + "20% chance to cause bleeding"),
        74319 to listOf(GOOD + "Stuns: Slowness II for 2s"),
        74324 to listOf(GOOD + "Big knockback"),
        74321 to listOf(GOOD + "Knockback"),
        74328 to listOf(GOOD + "Knockback"),
        74323 to listOf(GOOD + "Knockback"),
        74318 to listOf(WARN + "20% chance to cause bleeding", GOOD + "Cuts barbed wire fast"),
        74325 to listOf(WARN + "25% chance to cause bleeding${USE}, knockback"),
        74327 to listOf(GOOD + "Huge knockback"),

        // Throwables.
        74335 to listOf(
            USE + "Throw: burns for 30s and ${GOOD}lures zombies${USE} within 32 blocks",
            TIP + "Slip past a horde while they go for it"
        ),
        74336 to listOf(
            USE + "Throw: beeps for 4s, pulling zombies in,",
            USE + "then ${WARN}explodes${USE} (never breaks blocks)"
        ),
        74337 to listOf(
            USE + "Throw: ${WARN}sets everything within 3 blocks on fire${USE} for 6s",
            TIP + "Including you"
        ),

        // Tools.
        74338 to listOf(
            USE + "Right-click: a sip of water, ${GOOD}+20 thirst${USE} (4 sips)",
            USE + "Right-click water to refill"
        ),
        74339 to listOf(
            GOOD + "Night vision${USE} while held (either hand)",
            WARN + "At night the light draws zombies${USE} within 20 blocks"
        ),
        74340 to listOf(
            USE + "Right-click: survivor chatter, the time",
            USE + "until nightfall, and the latest airdrop"
        ),
        74341 to listOf(USE + "Right-click: ${GOOD}repairs the item in your off hand${USE} by a quarter"),

        // Traps.
        74314 to listOf(USE + "Place it: slows like a cobweb, " + WARN + "1 heart a second", WARN + "25% chance to cause bleeding"),
        74315 to listOf(
            USE + "Place it: arms after 3s, then ${WARN}explodes${USE} on the next",
            USE + "player or mob to step on it. One use"
        ),
        74342 to listOf(
            USE + "Place it: arms after 3s. ${WARN}3 hearts${USE}, holds for 4s,",
            USE + "may cause bleeding. Re-arms after 10s",
            TIP + "Loud: draws zombies within 16 blocks"
        ),
        74343 to listOf(
            USE + "Place it: alarms when zombies or strangers",
            USE + "come within 6 blocks, and tells you where"
        ),

        // Furniture. All of it punches back into a pickup.
        74350 to listOf(USE + "Place it, then right-click to sit", TIP + "Punch it to pick it back up"),
        74351 to listOf(USE + "Place it: solid", TIP + "Punch it to pick it back up"),
        74352 to listOf(USE + "Place it: solid", TIP + "Punch it to pick it back up"),
        74353 to listOf(USE + "Place it: a solid, quick wall", TIP + "Punch it to pick it back up"),
        74354 to listOf(USE + "Place it, then right-click for a crafting grid", TIP + "Punch it to pick it back up"),
        74355 to listOf(USE + "Place it: two blocks tall, ${GOOD}gives off light", TIP + "Punch it to pick it back up"),
        74356 to listOf(USE + "Place it: decoration", TIP + "Punch it to pick it back up"),

        // Shop pieces.
        74366 to listOf(
            USE + "Place it: solid, a wall you can reach over",
            USE + "Put it between a trader and the customers",
            TIP + "Punch it to pick it back up"
        ),
        74367 to listOf(
            USE + "Place it in a row of shop counters",
            USE + "Right-click to open or close it: walk through when it's open",
            TIP + "Punch it to pick it back up"
        ),
        74368 to listOf(
            USE + "Place it: solid, a wall you can reach over",
            USE + "The first shop counter's look",
            TIP + "Punch it to pick it back up"
        )
    )

    /**
     * Adds nothing unless all three checks pass: the setting is on, the stack has a model number,
     * and that number is in the table. Then each line is added as a literal text component.
     */
    override fun tooltip(event: ItemTooltipEvent) {
        // With tooltips turned off in the settings, the tooltip is left exactly as the game built
        // it.
        if (!Settings.values.itemTooltips) return
        val stack = event.itemStack
        // Stacks without a model number give null here, and the method returns without changing
        // the tooltip.
        val model = DecimatedItems.modelNumber(stack) ?: return
        // Model numbers missing from the table, such as 74313 or 74320, also leave the tooltip
        // unchanged.
        val lines = INFO[model] ?: return
        // Slot 0 is the item name; our lines go right after it.
        val at = min(1, event.toolTip.size)
        // Each line goes in at `at + i`, so the table order is kept and existing entries shift
        // down. For example, with a tooltip of [name, lore] and two lines, they land at indices 1
        // and 2 and the lore moves to 3. If the tooltip is empty, `at` is 0 and the lines start at
        // index 0.
        lines.forEachIndexed { i, line -> event.toolTip.add(at + i, Component.literal(line)) }
    }
}
