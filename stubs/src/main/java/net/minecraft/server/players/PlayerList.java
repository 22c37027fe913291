// Stand-in for Minecraft's PlayerList: only what this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** Adds a joining player to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        // No saved player data is read and no NeoForge logged-in event is posted, unlike the game.
        players.add(player);
        player.serverLevel().addFreshEntity(player);
    }

    /** Takes a leaving player out of the list and its level. */
    public void remove(ServerPlayer player) {
        player.disconnect();
        player.serverLevel().removeEntity(player);
        players.remove(player);
    }

    /**
     * A dead player comes back as a new player object at the world spawn with what survives death (everything if
     * [keepAllPlayerData]); NeoForge hears of it.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        // Always the overworld's shared spawn: no bed or anchor respawn point is looked at, unlike
        // Minecraft's.
        ServerPlayer respawned = new ServerPlayer(server, server.overworld(), player.getGameProfile());
        respawned.restoreFrom(player, keepAllPlayerData);
        player.serverLevel().removeEntity(player);
        players.set(players.indexOf(player), respawned);
        respawned.serverLevel().addFreshEntity(respawned);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
        return respawned;
    }

    /** After a data-pack reload: NeoForge's data-pack sync for everyone (no one player), then each player gets the recipes. */
    public void reloadResources() {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, null));
        var recipes = new net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket(server.getRecipeManager().getRecipes());
        for (ServerPlayer p : players) p.connection.send(recipes);
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<String> getPlayerNamesArray() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : players) names.add(p.getGameProfile().getName());
        return names;
    }

    /** To the console and every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
        ServerPlayer p = getPlayer(profile.getId());
        if (p != null) server.getCommands().sendCommands(p);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        ServerPlayer p = getPlayer(profile.getId());
        if (p != null) server.getCommands().sendCommands(p);
    }
}
