// Stand-in for KubeJS's UtilsJS: only what this project calls.
package dev.latvian.mods.kubejs.util;

public final class UtilsJS {
	private UtilsJS() {
	}

	public static long parseLong(Object value, long defaultValue) {
		if (value instanceof Number number) {
			return number.longValue();
		}
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException exception) {
			return defaultValue;
		}
	}
}
