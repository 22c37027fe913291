// Stand-in for NeoForge's LivingExperienceDropEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private final Player attackingPlayer;
    private final int originalExperiencePoints;
    private int droppedExperiencePoints;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.originalExperiencePoints = originalExperience;
        this.droppedExperiencePoints = originalExperience;
    }

    public Player getAttackingPlayer() { return attackingPlayer; }
    public int getOriginalExperience() { return originalExperiencePoints; }
    public int getDroppedExperience() { return droppedExperiencePoints; }
    public void setDroppedExperience(int points) { droppedExperiencePoints = points; }
}
