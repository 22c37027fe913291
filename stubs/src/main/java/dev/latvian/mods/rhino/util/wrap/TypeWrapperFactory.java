// Stand-in for KubeJS Rhino's TypeWrapperFactory: only what this project calls.
package dev.latvian.mods.rhino.util.wrap;

public interface TypeWrapperFactory<T> {
	@FunctionalInterface
	interface Simple<T> extends TypeWrapperFactory<T> {
		T wrap(Object from);
	}
}
