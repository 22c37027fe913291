// Stand-in for KubeJS Rhino's Scriptable: only what this project calls.
package dev.latvian.mods.rhino;

/** A Mozilla Rhino scriptable; the context argument of the lookups is not needed there. */
public interface Scriptable extends org.mozilla.javascript.Scriptable {
	default Object get(Context cx, String name, Scriptable start) {
		return get(name, start);
	}

	default Object get(Context cx, int index, Scriptable start) {
		return get(index, start);
	}
}
