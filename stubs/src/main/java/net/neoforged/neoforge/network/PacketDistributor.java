// Stand-in for NeoForge's PacketDistributor: only what this project calls.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.send(payload);
        for (CustomPacketPayload p : more) player.connection.send(p);
    }

    /** To the entity (if a player) and every player in its level, which is where the stand-in tracks entities. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Every player in the level gets it; NeoForge sends only to players tracking the entity.
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, more);
        if (entity instanceof ServerPlayer self && !level.players().contains(self)) sendToPlayer(self, payload, more);
    }


    /** Client to server, over the client's connection (none outside a world). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ClientPacketListener connection = Minecraft.getInstance().connection;
        if (connection == null) return;
        connection.send(payload);
        for (CustomPacketPayload p : more) connection.send(p);
    }
}
