// Stand-in for Minecraft's DefaultAttributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/** The attributes of the vanilla living entities. */
public final class DefaultAttributes {
    private static Map<EntityType<?>, AttributeSupplier> suppliers;

    private DefaultAttributes() {}

    public static synchronized AttributeSupplier getSupplier(EntityType<?> type) {
        if (suppliers == null) {
            AttributeSupplier zombie = Zombie.createAttributes().build();
            suppliers = Map.of(EntityType.ZOMBIE, zombie, EntityType.ZOMBIE_VILLAGER, zombie, EntityType.HUSK, zombie,
                    EntityType.DROWNED, zombie,
                    EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0).build(),
                    EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build(),
                    EntityType.PLAYER, Player.createAttributes().build());
        }
        AttributeSupplier s = suppliers.get(type);
        // Any type not among the seven listed gets bare living-entity attributes; Minecraft's
        // lookup covers every living type and gives null for a type it lacks.
        return s != null ? s : LivingEntity.createLivingAttributes().build();
    }
}
