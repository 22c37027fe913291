// Stand-in for NeoForge's FinalizeSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;

public class FinalizeSpawnEvent extends EntityEvent implements ICancellableEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;
    private DifficultyInstance difficulty;
    private final MobSpawnType spawnType;
    private SpawnGroupData spawnData;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty,
                              MobSpawnType spawnType, SpawnGroupData spawnData) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    @Override public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public DifficultyInstance getDifficulty() { return difficulty; }
    public MobSpawnType getSpawnType() { return spawnType; }
    public SpawnGroupData getSpawnData() { return spawnData; }
    public void setSpawnData(SpawnGroupData data) { spawnData = data; }
    public boolean isSpawnCancelled() { return spawnCancelled; }
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
}
