// Stand-in for Minecraft's Input: only what this project calls.
package net.minecraft.client.player;

/** The movement keys as read this tick. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;
}
