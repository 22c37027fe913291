// Stand-in for Minecraft's Zombie: only what this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    public Zombie(Level level) { this(EntityType.ZOMBIE, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMobAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0);
    }

    /**
     * As its target goal: each second a zombie whose target is gone (dead, elsewhere, beyond its follow range, or a
     * player in creative or spectator mode) takes the nearest player it may attack within that range and at most 4
     * blocks above or below it, the height of the goal's search box.
     */
    @Override public void aiStep() {
        super.aiStep();
        // Minecraft's zombie also targets villagers, iron golems and turtles through its goals;
        // this stub seeks players only.
        if (isNoAi() || level().isClientSide || tickCount % 20 != 0 || mayAttack(getTarget())) return;
        Player nearest = null;
        for (Player p : level().players()) if (mayAttack(p) && Math.abs(p.getY() - getY()) <= 4 && (nearest == null || distanceToSqr(p) < distanceToSqr(nearest))) nearest = p;
        if (nearest != getTarget()) setTarget(nearest);
    }

    private boolean mayAttack(LivingEntity target) {
        double range = getAttributeValue(Attributes.FOLLOW_RANGE);
        return target != null && target.isAlive() && target.level() == level() && distanceToSqr(target) <= range * range
                && !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Override public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("IsBaby", baby);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        baby = tag.getBoolean("IsBaby");
    }
}
