// Stand-in for Minecraft's TagKey: only what this project calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
	private final ResourceLocation location;

	public TagKey(ResourceLocation location) {
		this.location = location;
	}

	public ResourceLocation f_203868_() {
		return location;
	}
}
