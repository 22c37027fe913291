// Stand-in for KubeJS Rhino's NativeObject: only what this project calls.
package dev.latvian.mods.rhino;

public class NativeObject extends org.mozilla.javascript.NativeObject implements Scriptable {
	public NativeObject(Context cx) {
	}

	public void put(Context cx, String name, Scriptable start, Object value) {
		put(name, start, value);
	}
}
