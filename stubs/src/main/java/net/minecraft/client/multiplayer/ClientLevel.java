// Stand-in for Minecraft's ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;

/** The world as the client holds it; the light levels are kept in fields. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    public int skyLight = 15;
    public int blockLight;
    /** The biome the server says the player stands in; plains when unset. */
    public Holder<Biome> biome;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    /** An entity the server sent arrives (NeoForge's join event may refuse it). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome != null ? biome : super.getBiome(pos);
    }

    /**
     * Reads the fields here, not the light engine as Minecraft does.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight : blockLight;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(skyLight, blockLight);
    }

    public int getMoonPhase() {
        return (int) (getDayTime() / 24000L % 8L + 8L) % 8;
    }

    /** Leaves the world: the connection closes. */
    public void disconnect() {
        // Only prints here; Minecraft's closes the connection.
        System.out.println("[connection] disconnected");
    }
}
