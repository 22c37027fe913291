// Stand-in for KubeJS Rhino's Wrapper: only what this project calls.
package dev.latvian.mods.rhino;

public interface Wrapper extends org.mozilla.javascript.Wrapper {
	static Object unwrapped(Object value) {
		return value instanceof org.mozilla.javascript.Wrapper wrapper ? wrapper.unwrap() : value;
	}
}
