package dev.decimated.server.game

import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import java.util.UUID
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket
import net.minecraft.network.syncher.EntityDataSerializers
import net.minecraft.network.syncher.SynchedEntityData
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity

/**
 * Creative ESP: a player in creative mode sees the other players and the zombies around them glow
 * through walls. The glow is sent to that player alone; nobody else sees it.
 */
object Esp {

    /**
     * Blocks added on each side of the viewer's bounding box.
     */
    private const val RANGE = 64.0

    /** The glowing bit of an entity's shared flags (entity data id 0). */
    private const val GLOWING = 0x40

    /** Entity ids glowing for each creative viewer. */
    private val shown = HashMap<UUID, Set<Int>>()

    fun start() {
        // Starts afresh each game, since old entity ids may now belong to other entities.
        shown.clear()
        Tasks.repeat("Creative ESP", 10) { update() }
    }

    private fun update() {
        val online = Server.players()
        // Drops viewers who went offline, so their sets don't linger.
        shown.keys.retainAll(online.map { it.uuid }.toSet())
        for (viewer in online) {
            val level = viewer.serverLevel()
            // A viewer out of creative gets no targets, so every glow they had is turned off
            // below.
            val targets = if (!viewer.isCreative) emptyList()
            else level.getEntitiesOfClass(LivingEntity::class.java, viewer.boundingBox.inflate(RANGE)) {
                it !== viewer && (it is ServerPlayer || isZombie(it))
            }
            val ids = targets.map { it.id }.toSet()
            // Resent every update, because the server's own data updates for the target can
            // overwrite the flags on the client.
            for (target in targets) send(viewer, target, true)
            // Out of range, or the viewer left creative: back to how everyone else sees them.
            for (id in shown[viewer.uuid].orEmpty() - ids) {
                (level.getEntity(id) as? LivingEntity)?.let { send(viewer, it, false) }
            }
            // Only non-empty sets are stored, so the map holds just the viewers who have glows.
            if (ids.isEmpty()) shown.remove(viewer.uuid) else shown[viewer.uuid] = ids
        }
    }

    /** The target's shared flags as they stand, with the glow bit on or as it really is. */
    private fun send(viewer: ServerPlayer, target: LivingEntity, glow: Boolean) {
        // The packet replaces the whole flag byte, so every flag is rebuilt from the target's
        // state and only the glow differs.
        var flags = 0
        if (target.isOnFire) flags = flags or 0x01
        if (target.isShiftKeyDown) flags = flags or 0x02
        if (target.isSprinting) flags = flags or 0x08
        if (target.isSwimming) flags = flags or 0x10
        if (target.isInvisible) flags = flags or 0x20
        // With glow false, a target that glows for everyone keeps glowing.
        if (glow || target.isCurrentlyGlowing) flags = flags or GLOWING
        if (target.isFallFlying) flags = flags or 0x80
        val value = SynchedEntityData.DataValue(0, EntityDataSerializers.BYTE, flags.toByte())
        viewer.connection.send(ClientboundSetEntityDataPacket(target.id, listOf(value)))
    }
}
