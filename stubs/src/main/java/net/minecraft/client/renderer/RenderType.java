// Stand-in for Minecraft's RenderType: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/** A named way of drawing vertices, with the texture it binds. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    public VertexFormat.Mode mode() { return VertexFormat.Mode.QUADS; }
    /**
     * Every render type uses POSITION_COLOR in this stub, while Minecraft's entity types such as
     * entityTranslucent use NEW_ENTITY.
     */
    public VertexFormat format() { return DefaultVertexFormat.POSITION_COLOR; }

    @Override public boolean equals(Object o) {
        return o instanceof RenderType t && t.name.equals(name) && java.util.Objects.equals(t.texture, texture);
    }
    @Override public int hashCode() { return java.util.Objects.hash(name, texture); }
    @Override public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
