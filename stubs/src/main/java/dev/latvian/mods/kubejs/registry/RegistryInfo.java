// Stand-in for KubeJS's RegistryInfo: only what this project calls.
package dev.latvian.mods.kubejs.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class RegistryInfo {
	public static final RegistryInfo FLUID = new RegistryInfo();

	public final Map<ResourceLocation, BuilderBase<?>> objects = new LinkedHashMap<>();

	private RegistryInfo() {
	}
}
