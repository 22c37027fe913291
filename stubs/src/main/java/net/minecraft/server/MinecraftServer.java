// Stand-in for Minecraft's MinecraftServer: only what this project calls.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import net.neoforged.fml.loading.FMLPaths;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A dedicated server: its levels, players, commands and game rules. Work handed to {@link #execute} runs on the server
 * thread (the one that ticks); {@link #tickServer} ticks once. What the console is sent is printed and kept.
 */
public class MinecraftServer implements CommandSource, Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private final Thread serverThread;
    private int tickCount;
    private long averageTickTimeNanos;
    private String motd = "A Minecraft Server";
    private boolean running = true;

    public MinecraftServer(int maxPlayers) {
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this, maxPlayers);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public boolean isDedicatedServer() { return true; }
    /** server.properties' online-mode in the game directory, as a dedicated server reads it (true when not set). */
    public boolean usesAuthentication() {
        Properties properties = new Properties();
        try (var in = Files.newInputStream(FMLPaths.GAMEDIR.get().resolve("server.properties"))) {
            properties.load(in);
        } catch (IOException missing) {
        }
        return !properties.getProperty("online-mode", "true").equals("false");
    }
    public boolean isRunning() { return running; }
    /**
     * The argument is ignored; Minecraft, given true, also waits for the server thread to end.
     */
    public void halt(boolean wait) { running = false; }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getTickCount() { return tickCount; }
    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** Operators get level 4 (as the server's op-permission-level), everyone else 0. */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, Vec3.atCenterOf(overworld.getSharedSpawnPos()), overworld, 4, "Server",
                Component.literal("Server"), this, null);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs the queued tasks. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One tick: queued tasks, then every level. */
    public void tickServer(BooleanSupplier haveTime) {
        long start = System.nanoTime();
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        long took = System.nanoTime() - start;
        // Minecraft averages the last 100 tick times; this stub keeps a running mean where each
        // tick weighs 1/100 and the first tick sets it outright, e.g. 2,000,000 then 1,000,000
        // gives (2,000,000×99 + 1,000,000)/100 = 1,990,000 ns.
        averageTickTimeNanos = averageTickTimeNanos == 0 ? took : (averageTickTimeNanos * 99 + took) / 100;
    }

    /** {@code /reload}: the recipes are the data packs' again (the stand-in has none), then the players are sent them. */
    public void reloadResources() {
        recipeManager.replaceRecipes(List.of());
        playerList.reloadResources();
    }

    /** What the console was sent, oldest first. */
    public List<Component> consoleMessages() { return consoleMessages; }

    @Override public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        System.out.println("[Server] " + message.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
