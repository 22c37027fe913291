// Stand-in for Minecraft's ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The connection to the server: the tab list it sent, and the commands, chat and payloads sent up (kept and printed) and the packets (printed). */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();
    public final List<String> sentCommands = new CopyOnWriteArrayList<>();
    public final List<String> sentChat = new CopyOnWriteArrayList<>();
    public final List<CustomPacketPayload> sentPayloads = new CopyOnWriteArrayList<>();
    private final ClientAdvancements advancements = new ClientAdvancements();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    /**
     * Every entry counts as listed; Minecraft keeps only the listed ones.
     */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return playerInfoMap.values();
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public void sendCommand(String command) {
        sentCommands.add(command);
        System.out.println("[command] /" + command);
    }

    public void send(CustomPacketPayload payload) {
        sentPayloads.add(payload);
        System.out.println("[to server] " + payload);
    }

    public void send(Packet<?> packet) {
        System.out.println("[to server] " + packet);
    }

    public void sendChat(String message) {
        sentChat.add(message);
        System.out.println("[say] " + message);
    }
}
