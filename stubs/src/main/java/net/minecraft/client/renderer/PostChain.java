// Stand-in for Minecraft's PostChain: only what this project calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A full-screen post-processing chain, named by its JSON file; uniform values are kept. */
public class PostChain {
    private final String name;
    public final Map<String, Float> uniforms = new ConcurrentHashMap<>();

    public PostChain(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void setUniform(String name, float value) {
        uniforms.put(name, value);
    }
}
