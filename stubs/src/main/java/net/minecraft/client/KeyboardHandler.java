// Stand-in for Minecraft's KeyboardHandler: only what this project calls.
package net.minecraft.client;

/** The clipboard is kept in a field. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
