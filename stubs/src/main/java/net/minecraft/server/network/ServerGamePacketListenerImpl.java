// Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The player's connection; the stand-in keeps the packets sent to it. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Object> sent = new ArrayList<>();
    private int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Packets are only kept in order, never sent to a client.
     */
    public void send(Packet<?> packet) { sent.add(packet); }

    /** Payloads sent through NeoForge's packet distributor land here too. */
    public void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { sent.add(payload); }

    public List<Object> sentPackets() { return sent; }
    public int latency() { return latency; }
    public void setLatency(int latency) { this.latency = latency; }
    public MinecraftServer getServer() { return server; }
}
