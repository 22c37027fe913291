// Stand-in for KubeJS Rhino's Function: only what this project calls.
package dev.latvian.mods.rhino;

public interface Function extends Scriptable, org.mozilla.javascript.Function {
	default Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return cx.run(rhinoCx -> Context.wrap(call(rhinoCx, scope, thisObj, args)));
	}
}
