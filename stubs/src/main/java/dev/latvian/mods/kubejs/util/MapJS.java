// Stand-in for KubeJS's MapJS: only what this project calls.
package dev.latvian.mods.kubejs.util;

import java.util.Map;

public final class MapJS {
	private MapJS() {
	}

	public static Map<?, ?> of(Object value) {
		return value instanceof Map<?, ?> map ? map : null;
	}
}
