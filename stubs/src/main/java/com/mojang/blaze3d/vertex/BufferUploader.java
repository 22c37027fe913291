// Stand-in for Minecraft's BufferUploader: only what this project calls.
package com.mojang.blaze3d.vertex;

/** Nothing is drawn; the mesh is closed. */
public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
