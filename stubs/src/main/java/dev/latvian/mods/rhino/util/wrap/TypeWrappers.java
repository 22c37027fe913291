// Stand-in for KubeJS Rhino's TypeWrappers: only what this project calls.
package dev.latvian.mods.rhino.util.wrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class TypeWrappers {
	private final Map<Class<?>, List<Registered>> wrappers = new HashMap<>();

	public <T> void registerSimple(Class<T> target, Predicate<Object> validator, TypeWrapperFactory.Simple<T> factory) {
		wrappers.computeIfAbsent(target, ignored -> new ArrayList<>()).add(new Registered(validator, factory));
	}

	public TypeWrapperFactory<?> getWrapperFactory(Class<?> target, Object from) {
		for (var registered : wrappers.getOrDefault(target, List.of())) {
			if (registered.validator().test(from)) {
				return registered.factory();
			}
		}
		return null;
	}

	private record Registered(Predicate<Object> validator, TypeWrapperFactory<?> factory) {
	}
}
