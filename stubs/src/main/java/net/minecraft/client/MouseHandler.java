// Stand-in for Minecraft's MouseHandler: only what this project calls.
package net.minecraft.client;

/** The cursor position in window pixels. */
public class MouseHandler {
    public double xpos;
    public double ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
}
