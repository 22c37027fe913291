// Stand-in for Minecraft's BufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices added; nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    /** The finished mesh, or null when nothing was added. */
    public MeshData build() {
        return vertices == 0 ? null : new MeshData(mode, format, vertices);
    }
}
