// Stand-in for Minecraft's Util: only what this project calls.
package net.minecraft;

import java.net.URI;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** Would hand the address to the desktop's browser; the stand-in only says so on the console. */
        public void openUri(URI uri) { System.out.println("[Util] open " + uri); }

        public void openUri(String uri) { openUri(URI.create(uri)); }
    }
}
