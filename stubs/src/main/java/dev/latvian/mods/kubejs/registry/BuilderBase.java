// Stand-in for KubeJS's BuilderBase: only what this project calls.
package dev.latvian.mods.kubejs.registry;

import net.minecraft.resources.ResourceLocation;

public abstract class BuilderBase<T> {
	public final ResourceLocation id;
	public boolean dummyBuilder;
	/** The object registered for this builder, once registration ran. */
	public T object;

	protected BuilderBase(ResourceLocation id) {
		this.id = id;
	}

	public T get() {
		return object;
	}
}
