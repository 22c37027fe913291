// Stand-in for Minecraft's ServerAddress: only what this project calls.
package net.minecraft.client.multiplayer.resolver;

/** A host and port; the port is 25565 unless given. */
public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        String value = text.trim();
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon) {
            try {
                return new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
            } catch (NumberFormatException e) {
                // A port that isn't a number keeps the whole text as host in this stub, unlike
                // Minecraft, which returns its invalid address.
                return new ServerAddress(value, 25565);
            }
        }
        return new ServerAddress(value, 25565);
    }


    public String getHost() { return host; }
    public int getPort() { return port; }

    @Override public String toString() { return host + ":" + port; }
}
