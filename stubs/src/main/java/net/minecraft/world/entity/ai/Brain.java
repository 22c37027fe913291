// Stand-in for Minecraft's Brain: only what this project calls.
package net.minecraft.world.entity.ai;

/** The memory-and-behaviour brain; the stand-in keeps only whether behaviours were cleared. */
public class Brain<E> {
    private boolean behaviorsRemoved;

    public void removeAllBehaviors() { behaviorsRemoved = true; }

    public boolean hasBehaviors() { return !behaviorsRemoved; }
}
