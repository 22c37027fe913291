// Stand-in for KubeJS Rhino's Script: only what this project calls.
package dev.latvian.mods.rhino;

@FunctionalInterface
public interface Script {
	Object exec(Context cx, Scriptable scope);
}
