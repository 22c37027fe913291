/*
 * Filters which entities may spawn on the server with a per-type whitelist, and enforces zombie
 * rules when entities join. start registers three handlers, all at highest priority. Spawn
 * finalization cancels blocked types, level join repeats the check for new mobs and also drops
 * zombies in safe zones, and conversion cancels blocked outcomes. Callers set spawningNpc around
 * an npc villager spawn so that the finalize and join handlers both let it through.
 */
package dev.decimated.server.game

import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.soldier.SoldierEntity
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.ambient.AmbientCreature
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.animal.WaterAnimal
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.entity.npc.Villager
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent

// whitelist: zombies, non-mobs, animals, water animals, ambient creatures and our soldiers. other mobs are blocked.
// also handles npc villager spawns, conversions, and zombies inside safe zones
object SpawnRules {
    private val log = Log("Spawns")
    /**
     * Caches the verdict for each entity type, so the first entity of a type that is seen decides
     * for every later one; entries are never removed.
     */
    private val allowedByType = HashMap<EntityType<*>, Boolean>()

    var spawningNpc = false // set while an npc villager is spawned so it isn't blocked
    fun allowed(entity: Entity): Boolean = allowedByType.getOrPut(entity.type) {
        val ok = isZombie(entity) || entity !is Mob ||
            entity is Animal || entity is WaterAnimal || entity is AmbientCreature || entity is SoldierEntity
        log.debug(BuiltInRegistries.ENTITY_TYPE.getKey(entity.type)?.toString() + ": " + (if (ok) "allowed" else "blocked"))
        ok
    }

    private fun allowedType(type: EntityType<*>, level: ServerLevel): Boolean {
        // Builds a throwaway entity only to classify the type and then discards it; a type that
        // can't be created is allowed.
        val e = type.create(level) ?: return true
        val ok = allowed(e)
        e.discard()
        return ok
    }

    fun start() {
        // cancel spawns of blocked types; villagers only come from npc spawns or spawn eggs
        Events.on(FinalizeSpawnEvent::class.java, EventPriority.HIGHEST) { e ->
            val entity = e.entity
            // Villagers from an npc spawn or a spawn egg skip the whitelist check entirely.
            if (entity is Villager && (spawningNpc || e.spawnType == MobSpawnType.SPAWN_EGG)) return@on
            if (!allowed(entity)) {
                e.isSpawnCancelled = true
                e.isCanceled = true
            }
        }

        Events.on(EntityJoinLevelEvent::class.java, EventPriority.HIGHEST) { e ->
            if (e.loadedFromDisk() || e.level.isClientSide) return@on
            val entity = e.entity
            if (entity is Villager && spawningNpc) return@on

            // Villagers are exempt here, so the finalize handler alone decides on them; non-mob
            // entities never reach allowed.
            if (entity is Mob && entity !is Villager && !allowed(entity)) { e.isCanceled = true; return@on }

            // zombies don't spawn inside safe zones
            if (isZombie(entity) && SafeZones.any() && SafeZones.isIn(e.level, entity.x, entity.y, entity.z)) {
                e.isCanceled = true
                return@on
            }

            if (entity is Zombie && entity.isBaby) entity.isBaby = false

            // Only the exact zombie type is dressed, not Zombie subclasses; if dressing fails, it
            // is logged and the zombie still joins.
            if (entity.type == EntityType.ZOMBIE && entity is Zombie) {
                try {
                    ZombieVariants.apply(entity)
                } catch (t: Exception) {
                    log.warn("Dressing a zombie failed: $t")
                }
            }
            // Cleared again after dressing so the zombie stays adult even if ZombieVariants.apply
            // made it a baby.
            if (entity is Zombie && entity.isBaby) entity.isBaby = false
        }

        Events.on(LivingConversionEvent.Pre::class.java, EventPriority.HIGHEST) { e ->
            val level = e.entity.level() as? ServerLevel ?: return@on
            if (!allowedType(e.outcome, level)) e.isCanceled = true
        }
    }
}
