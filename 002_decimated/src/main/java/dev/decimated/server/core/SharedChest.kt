package dev.decimated.server.core

import java.util.LinkedHashSet

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.Container
import net.minecraft.world.SimpleContainer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu

// The inventory behind a shared chest: one container that everyone opens, whose
// contents reach every viewer at once.
class SharedChest(
    val rows: Int,
    val title: String,
    // Runs after the contents change (batched to the next tick) and whenever a viewer closes.
    private val changed: (SharedChest) -> Unit = {},
    // Runs when the last viewer closes.
    private val closed: (SharedChest) -> Unit = {},
) {

    // Nine slots per row, e.g. 3 rows give 27 slots.
    val container = SimpleContainer(rows * 9)

    val viewerCount: Int get() = viewers.size

    private val viewers = LinkedHashSet<ServerPlayer>()
    private var saveQueued = false
    private var filling = false

    init {
        container.addListener {
            // Changes made by fill() are not reported; several changes in one tick are reported once.
            if (!filling && !saveQueued) {
                saveQueued = true
                Tasks.later(1) {
                    // Cleared before changed runs, so edits made by the callback queue a fresh
                    // report.
                    saveQueued = false
                    changed(this)
                }
            }
        }
    }

    // Seed the container without reporting it as changed.
    fun fill(block: (Container) -> Unit) {
        filling = true
        // filling is reset in finally; otherwise an exception in block would silence every later
        // change.
        try {
            block(container)
        } finally {
            filling = false
        }
    }

    fun open(player: ServerPlayer) {
        player.openMenu(SimpleMenuProvider({ id, inventory, _ -> View(id, inventory) }, Text.of(title)))
    }

    // Kick every viewer out.
    fun closeAll() {
        // Iterates over a copy because closing a viewer calls removed(), which edits viewers.
        for (viewer in viewers.toList()) viewer.closeContainer()
        viewers.clear()
    }

    private inner class View(id: Int, inventory: Inventory) :
        ChestMenu(chestType(rows), id, inventory, container, rows) {

        init {
            val player = inventory.player
            // Only server players are tracked, so nothing else counts toward viewerCount.
            if (player is ServerPlayer) viewers += player
        }

        // Reports the change and, once nobody is left viewing, the close.
        override fun removed(player: Player) {
            super.removed(player)
            viewers.remove(player)
            // Runs on every close, even if nothing was edited.
            changed(this@SharedChest)
            if (viewers.isEmpty()) closed(this@SharedChest)
        }
    }
}
