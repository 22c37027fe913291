// Stand-in for Minecraft's ServerData: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

/** A server entry: its name and address. */
public class ServerData {
    public String name;
    public String ip;
    /** What the server list's status ping brought: the description, players online/most, round trip in ms. */
    public Component motd = Component.empty();
    public Component status = Component.empty();
    public long ping;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
