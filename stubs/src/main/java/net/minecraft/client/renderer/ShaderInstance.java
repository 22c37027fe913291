// Stand-in for Minecraft's ShaderInstance: only what this project calls.
package net.minecraft.client.renderer;

/** A named shader program; nothing is compiled. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
