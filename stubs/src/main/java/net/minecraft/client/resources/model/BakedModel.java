// Stand-in for Minecraft's BakedModel: only what this project calls.
package net.minecraft.client.resources.model;

/** A model ready to draw. */
public interface BakedModel {
}
