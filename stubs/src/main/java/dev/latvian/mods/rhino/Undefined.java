// Stand-in for KubeJS Rhino's Undefined: only what this project calls.
package dev.latvian.mods.rhino;

public final class Undefined {
	private Undefined() {
	}

	public static boolean isUndefined(Object value) {
		return org.mozilla.javascript.Undefined.isUndefined(value);
	}
}
