package dev.decimated.server.core

import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.MenuType

// The vanilla chest menu type with the given number of rows (1 to 6).
internal fun chestType(rows: Int): MenuType<ChestMenu> = when (rows) {
    // Any count outside 1 to 5, including 0 or more than 6, gets the six-row type.
    1 -> MenuType.GENERIC_9x1
    2 -> MenuType.GENERIC_9x2
    3 -> MenuType.GENERIC_9x3
    4 -> MenuType.GENERIC_9x4
    5 -> MenuType.GENERIC_9x5
    else -> MenuType.GENERIC_9x6
}
