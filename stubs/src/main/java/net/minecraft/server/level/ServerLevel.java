// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }
    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }

    /** Sends particles to the players here; answers how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                            int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    /** Saves the blocks and the entities (players aside) with their own save data into [file], as the game saves its chunks. */
    public void save(Path file) throws IOException {
        ListTag blocks = new ListTag(), saved = new ListTag();
        this.blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putInt("X", pos.getX());
            block.putInt("Y", pos.getY());
            block.putInt("Z", pos.getZ());
            block.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            blocks.add(block);
        });
        for (Entity e : entities) {
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            if (e instanceof Player || e.isRemoved() || type == null) continue;
            CompoundTag tag = new CompoundTag();
            tag.putString("id", type.toString());
            saved.add(e.saveWithoutId(tag));
        }
        CompoundTag level = new CompoundTag();
        level.put("Blocks", blocks);
        level.put("Entities", saved);
        NbtIo.write(level, file);
    }

    /**
     * Loads what {@link #save} wrote: the blocks, then each entity made from its type and loaded from its tag, which
     * joins the level unless NeoForge's join event (loaded from disk) is cancelled.
     */
    public void load(Path file) throws IOException {
        CompoundTag level = NbtIo.read(file);
        if (level == null) return;
        for (Tag t : level.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag b = (CompoundTag) t;
            setBlock(new BlockPos(b.getInt("X"), b.getInt("Y"), b.getInt("Z")),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(b.getString("Name"))).defaultBlockState(), 2);
        }
        for (Tag t : level.getList("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) t;
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id"))).create(this);
            entity.load(tag);
            if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, true)).isCanceled()) entities.add(entity);
        }
    }

    /** Ticks every entity in the level. */
    public void tick() {
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        setDayTime(getDayTime() + 1);
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
