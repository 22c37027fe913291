// Stand-in for KubeJS Rhino's Callable: only what this project calls.
package dev.latvian.mods.rhino;

@FunctionalInterface
public interface Callable {
	Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args);
}
