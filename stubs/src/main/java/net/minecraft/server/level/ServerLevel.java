// Stand-in for Minecraft's ServerLevel: only what this project calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    /** server.properties' view-distance and the spawn-chunk-radius game rule, at their defaults. */
    private static final int VIEW_DISTANCE = 10, SPAWN_CHUNK_RADIUS = 2;
    private final Set<ChunkPos> loadedChunks = new HashSet<>(), generated = new HashSet<>();
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();
    private final List<Map.Entry<AABB, Holder<Biome>>> biomes = new ArrayList<>();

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
        // Ignores every argument and sends nothing, but answers the count of all players here;
        // Minecraft's sends to each player within range and counts only those.
        return players().size();
    }

    /** Sends particles to [player] if near enough (512 blocks with [longDistance], else 32); answers whether it did. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                            int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this || player.distanceToSqr(x, y, z) > (longDistance ? 512 * 512 : 32 * 32)) return false;
        // The packet gets only the type and count, so it carries no position, spread or speed,
        // which the game's packet does.
        player.connection.send(new ClientboundLevelParticlesPacket(type, count));
        return true;
    }

    /**
     * Saves the blocks and the entities (players aside) with their own save data into [file], as the game saves its
     * chunks, and the level's own data (the spawn and the day time), as its level.dat keeps them.
     */
    public void save(Path file) throws IOException {
        ListTag blocks = new ListTag(), saved = new ListTag();
        this.blocks.forEach((pos, state) -> {
            CompoundTag block = new CompoundTag();
            block.putInt("X", pos.getX());
            block.putInt("Y", pos.getY());
            block.putInt("Z", pos.getZ());
            // Only the block's name is kept, so load gives back its default state; the game's
            // chunk save also keeps state properties.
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
        level.putInt("SpawnX", spawnPos.getX());
        level.putInt("SpawnY", spawnPos.getY());
        level.putInt("SpawnZ", spawnPos.getZ());
        level.putFloat("SpawnAngle", spawnAngle);
        level.putLong("DayTime", getDayTime());
        NbtIo.write(level, file);
    }

    /** Reads the level's own data that {@link #save} wrote, as the game reads level.dat before the chunks; a save without it keeps spawn and time at 0. */
    public void loadLevelData(Path file) throws IOException {
        CompoundTag level = NbtIo.read(file);
        if (level == null) return;
        setDefaultSpawnPos(new BlockPos(level.getInt("SpawnX"), level.getInt("SpawnY"), level.getInt("SpawnZ")), level.getFloat("SpawnAngle"));
        setDayTime(level.getLong("DayTime"));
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

    /** Ticks every entity in the level, then loads the chunks players see and starts their tracking. */
    public void tick() {
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        // The time always moves on here; the game skips this when the daylight-cycle game rule is
        // off.
        setDayTime(getDayTime() + 1);
        updateChunksAndTracking();
    }

    /** Adds the entity as the level does; players in range start tracking it (and a player loads the chunks around). */
    @Override public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        if (added) updateChunksAndTracking();
        return added;
    }

    @Override public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        seenBy.remove(entity);
        for (Set<ServerPlayer> viewers : seenBy.values()) viewers.remove(entity);
    }

    @Override public boolean hasChunk(int chunkX, int chunkZ) { return loadedChunks.contains(new ChunkPos(chunkX, chunkZ)); }
    @Override public boolean hasChunkAt(BlockPos pos) { return loadedChunks.contains(new ChunkPos(pos)); }

    /**
     * As the chunk map does: the chunks within the view distance of a player (and the overworld's spawn chunks) are
     * loaded, the others unloaded (NeoForge's chunk events); a player starts tracking an entity that comes within the
     * entity's tracking range (at most the view distance), as NeoForge's {@code StartTracking} says.
     */
    public void updateChunksAndTracking() {
        Set<ChunkPos> wanted = new HashSet<>();
        List<ServerPlayer> players = players();
        if (dimension() == OVERWORLD) around(new ChunkPos(spawnPos), SPAWN_CHUNK_RADIUS, wanted);
        for (ServerPlayer p : players) around(new ChunkPos(p.blockPosition()), VIEW_DISTANCE, wanted);
        for (ChunkPos pos : List.copyOf(loadedChunks)) {
            if (!wanted.contains(pos) && loadedChunks.remove(pos)) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(new LevelChunk(this, pos)));
        }
        for (ChunkPos pos : wanted) {
            if (loadedChunks.add(pos)) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(this, pos), generated.add(pos)));
        }
        for (Entity e : List.copyOf(entities)) {
            double range = Math.min(e.getType().clientTrackingRange(), VIEW_DISTANCE) * 16;
            Set<ServerPlayer> viewers = seenBy.computeIfAbsent(e, k -> new HashSet<>());
            for (ServerPlayer p : players) {
                double dx = p.getX() - e.getX(), dz = p.getZ() - e.getZ();
                if (p == e || e.isRemoved()) continue;
                // A player who leaves range is dropped without NeoForge's StopTracking event,
                // which the game posts.
                if (dx * dx + dz * dz > range * range) viewers.remove(p);
                else if (viewers.add(p)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
            }
        }
    }

    private static void around(ChunkPos center, int radius, Set<ChunkPos> into) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) into.add(new ChunkPos(center.x + x, center.z + z));
    }

    /** The biome of every position in the box from [from] to [to] becomes [biome], as the fill-biome command does. */
    public void fillBiome(BlockPos from, BlockPos to, Holder<Biome> biome) {
        biomes.add(0, Map.entry(new AABB(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ()),
                Math.max(from.getX(), to.getX()) + 1, Math.max(from.getY(), to.getY()) + 1, Math.max(from.getZ(), to.getZ()) + 1), biome));
    }

    @Override public Holder<Biome> getBiome(BlockPos pos) {
        for (Map.Entry<AABB, Holder<Biome>> area : biomes) if (area.getKey().contains(Vec3.atCenterOf(pos))) return area.getValue();
        return super.getBiome(pos);
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
