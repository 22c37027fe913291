// Stand-in for KubeJS Rhino's BaseFunction: only what this project calls.
package dev.latvian.mods.rhino;

public class BaseFunction extends org.mozilla.javascript.BaseFunction implements Function {
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return org.mozilla.javascript.Undefined.instance;
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope,
			org.mozilla.javascript.Scriptable thisObj, Object[] args) {
		return call(Context.of(cx), Context.scriptable(scope), Context.scriptable(thisObj), args);
	}
}
