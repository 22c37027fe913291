package dev.decimated.server.game

import dev.decimated.server.core.Cooldowns
import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.core.Time
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent

/** Noise as a stealth resource. [make] broadcasts a sound at a point: any idle zombie within range
 *  locks onto a player near the noise. Projectiles fired by players, gun use and sprinting all make
 *  noise — so silence is a real strategy.
 *
 *  Guns are detected by **item id** (every PointBlank item is `pointblank:<slug>`) on right-click /
 *  left-click-empty, and make a long gunshot. In safe zones [make] is a no-op, so shooting there
 *  draws nothing. */
object Noise {
    private val log = Log("Noise")

    const val SPRINT = 16.0
    const val BOW = 24.0
    const val GUNSHOT = 48.0
    const val EXPLOSION = 48.0
    /** Extra follow range added on top of the noise radius when widening a drawn zombie's leash. */
    private const val FOLLOW_MARGIN = 8.0

    /** Nearest targetable player in [level] within [radius] of a point, or null. */
    private fun nearestTargetable(level: ServerLevel, x: Double, y: Double, z: Double, radius: Double): ServerPlayer? =
        Server.players()
            .filter {
                // Squared distances are compared against radius², so no square root is taken per
                // player.
                it.level() == level && targetable(it) &&
                    it.distanceToSqr(x, y, z) <= radius * radius
            }
            .minByOrNull { it.distanceToSqr(x, y, z) }

    /** A short cooldown per shooter so a flurry of rounds from one weapon doesn't re-fire the pull
     *  for every round — the first shot draws the horde, the burst that follows is ignored. */
    private val shotCooldowns = Cooldowns()
    private const val SHOT_COOLDOWN_MS = 1_000L

    /** Broadcast [what] at ([x],[y],[z]) with [radius] blocks; every zombie in that range without a
     *  current target locks onto the source player (if targetable) or else the nearest targetable
     *  player within [radius] of the spot. Returns how many it drew. No-op in a safe zone. */
    fun make(source: ServerPlayer?, level: ServerLevel, x: Double, y: Double, z: Double, radius: Double, what: String): Int {
        // No noise is made inside a safe zone — a shot there is silent and draws nothing.
        if (SafeZones.isIn(level, x, y, z)) return 0
        // The attracted target is the source while targetable, otherwise the nearest targetable player.
        val target = source?.takeIf { targetable(it) } ?: nearestTargetable(level, x, y, z, radius) ?: return 0
        var drawn = 0
        // The box is a cube of side 2×radius, so zombies in its corners, beyond radius in
        // straight-line distance, are drawn too.
        for (z in level.getEntitiesOfClass(Zombie::class.java, AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
            if (!isZombie(z)) continue
            // Only take an *idle* zombie: one that already has a target keeps it.
            if (z.target != null) continue
            // Widen the zombie's leash so it will actually commit to the sound.
            z.getAttribute(Attributes.FOLLOW_RANGE)?.let { fa -> if (fa.baseValue < radius + FOLLOW_MARGIN) fa.baseValue = radius + FOLLOW_MARGIN }
            // Only idle zombies reach this line, so a zombie already chasing someone never
            // switches to the noise.
            z.target = target                 // pull it to the noise
            drawn++
        }
        if (drawn > 0) log.debug("$what by ${source?.name ?: "the world"} drew $drawn zombie(s) to ${target.playerName}")
        return drawn
    }

    /** Fire a gun-noise from [player], rate-limited per shooter by [SHOT_COOLDOWN_MS] so a held-trigger
     *  burst re-broadcasts the pull once, not per round. */
    private fun shot(player: ServerPlayer, radius: Double, what: String) {
        // The window is not restarted while it runs: a shot at 0 ms pulls, shots up to 1000 ms are
        // ignored, and the next shot after that pulls again.
        if (shotCooldowns.remaining(player.uuidString) > 0) return
        // Started before make, so the window also runs when make returns 0, as in a safe zone or
        // with no target.
        shotCooldowns.start(player.uuidString, SHOT_COOLDOWN_MS)
        val level = player.serverLevel()
        make(player, level, player.x, player.y, player.z, radius, what)
    }

    /** A PointBlank gun item id is `pointblank:<slug>`. */
    fun isGun(stack: ItemStack?): Boolean =
        stack != null && !stack.isEmpty && BuiltInRegistries.ITEM.getKey(stack.item).namespace == "pointblank"

    fun start() {
        // Ranged noise from a newly spawned projectile owned by a player: spawn → shot.
        Events.on<EntityJoinLevelEvent>(EventPriority.LOWEST) { e ->
            if (e.loadedFromDisk() || e.isCanceled) return@on
            val projectile = e.entity as? Projectile ?: return@on
            // Projectiles owned by mobs, dispensers or nobody make no noise here.
            val shooter = projectile.owner as? ServerPlayer ?: return@on
            shot(shooter, BOW, "A shot")
        }
        // Catch the trigger on the item: a pointblank item on right-click, or held and clicked on empty air.
        Events.on<PlayerInteractEvent.RightClickItem>(EventPriority.LOWEST, receiveCancelled = true) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            // Registered with receiveCancelled, so a gun click still counts when another handler
            // cancelled it. The spawn and click paths share one cooldown per player, so a gun that
            // also spawns a projectile pulls once, not twice.
            if (isGun(e.itemStack)) shot(player, GUNSHOT, "Gunfire")
        }
        Events.on<PlayerInteractEvent.LeftClickEmpty>(EventPriority.LOWEST) { e ->
            val player = e.entity as? ServerPlayer ?: return@on
            if (isGun(e.itemStack)) shot(player, GUNSHOT, "Gunfire")
        }
        // Sprinting is a slow, passive drip of noise — run and you wake the dead around you.
        Tasks.repeat("Sprint noise", Time.seconds(2)) {
            for (p in Server.players()) {
                // Players who are not targetable make no sprint noise, even while running.
                if (!p.isSprinting || !targetable(p)) continue
                make(p, p.serverLevel(), p.x, p.y, p.z, SPRINT, "Sprinting")
            }
        }
    }
}
