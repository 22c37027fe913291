// Stand-in for Minecraft's ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

/** A player on the server. Messages sent to it are kept in order and printed to the console. */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> messages = new ArrayList<>();
    private int containerCounter;
    private boolean disconnected;
    public int commandTreesSent;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /** Takes over what a player keeps through death: the inventory and experience only if kept, attachments that copy on death. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // Minecraft also keeps these when the old player was a spectator, and it always takes over
        // the ender chest; this stub checks only the two conditions here.
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i));
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        copyAttachmentsFrom(that, keepEverything);
    }

    /** Also the level the player is in, which their next login puts them back into. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    /** Every message this player was sent, oldest first. */
    public List<Component> receivedMessages() { return messages; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(message);
        connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay));
        System.out.println("[" + getGameProfile().getName() + (overlay ? " action bar" : "") + "] " + message.getString());
    }

    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), server.getProfilePermissions(getGameProfile()),
                getName().getString(), getDisplayName(), server, this);
    }

    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(containerCounter, menu.getType(), provider.getDisplayName()));
        containerMenu = menu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /**
     * Minecraft first sends the client a close-screen packet; this stub sends none.
     */
    @Override public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /**
     * Empty here; Minecraft sends this player a sound packet at its position.
     */
    @Override public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void setExperienceLevels(int level) { experienceLevel = level; }

    /** Into another level it is a change of dimension, which NeoForge hears of; the chunks around load either way. */
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (isSleeping()) setPose(net.minecraft.world.entity.Pose.STANDING);
        ServerLevel from = serverLevel();
        boolean moved = super.teleportTo(level, x, y, z, relative, yRot, xRot);
        if (from != level) {
            from.updateChunksAndTracking();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        }
        level.updateChunksAndTracking();
        return moved;
    }

    @Override public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        serverLevel().updateChunksAndTracking();
    }

    /**
     * Lies down in the bed at [pos] unless something stops it: the day, monsters within 8 blocks (not in creative), or a
     * problem NeoForge's can-sleep event sets. Answers the problem, or null once asleep.
     */
    public BedSleepingProblem startSleepInBed(net.minecraft.core.BlockPos pos) {
        // Unlike Minecraft, this stub does not check the dimension, the bed's distance or whether
        // it is obstructed, and it does not set the respawn point.
        if (isSleeping() || !isAlive()) return BedSleepingProblem.OTHER_PROBLEM;
        BedSleepingProblem problem = level().isDay() ? BedSleepingProblem.NOT_POSSIBLE_NOW
                : !isCreative() && !level().getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(8, 5, 8)).isEmpty() ? BedSleepingProblem.NOT_SAFE : null;
        problem = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent(this, pos, problem)).getProblem();
        if (problem != null) return problem;
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setPose(net.minecraft.world.entity.Pose.SLEEPING);
        return null;
    }

    public boolean hasDisconnected() { return disconnected; }
    /**
     * Minecraft's version also ejects passengers and wakes a sleeping player; this stub does
     * neither.
     */
    public void disconnect() {
        disconnected = true;
        if (containerMenu != inventoryMenu) closeContainer();
    }
}
