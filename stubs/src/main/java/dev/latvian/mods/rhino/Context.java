// Stand-in for KubeJS Rhino's Context: only what this project calls.
package dev.latvian.mods.rhino;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptableObject;

/** Holds a Mozilla Rhino context and enters it on the calling thread for each piece of work. */
public class Context {
	private static final ContextFactory FACTORY = new ContextFactory();

	private final org.mozilla.javascript.Context rhino;
	public boolean generateObserverCount;

	public Context() {
		rhino = FACTORY.enterContext();
		try {
			rhino.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
			rhino.setInterpretedMode(true);
			rhino.getWrapFactory().setJavaPrimitiveWrap(false);
			rhino.putThreadLocal(Context.class, this);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	private Context(org.mozilla.javascript.Context rhino) {
		this.rhino = rhino;
		rhino.putThreadLocal(Context.class, this);
	}

	static Context of(org.mozilla.javascript.Context rhino) {
		return rhino.getThreadLocal(Context.class) instanceof Context context ? context : new Context(rhino);
	}

	<T> T run(java.util.function.Function<org.mozilla.javascript.Context, T> work) {
		var entered = FACTORY.enterContext(rhino);
		try {
			return work.apply(entered);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	public Scriptable initStandardObjects() {
		return run(cx -> {
			var scope = new NativeObject(this);
			cx.initStandardObjects(scope);
			return scope;
		});
	}

	public void addToScope(Scriptable scope, String name, Object value) {
		run(cx -> {
			Object js = value instanceof Class<?> type
					? new NativeJavaClass(scope, type)
					: org.mozilla.javascript.Context.javaToJS(value, scope, cx);
			ScriptableObject.putProperty(scope, name, js);
			return null;
		});
	}

	public final Script compileString(String source, String sourceName, int lineno, Object securityDomain) {
		var script = run(cx -> cx.compileString(source, sourceName, lineno, securityDomain));
		return (cx, scope) -> cx.run(rhinoCx -> wrap(script.exec(rhinoCx, scope)));
	}

	public final boolean isStrictMode() {
		return rhino.isStrictMode();
	}

	public Object callSync(Callable callable, Scriptable scope, Scriptable thisObj, Object[] args) {
		synchronized (this) {
			return run(cx -> callable.call(this, scope, thisObj, args));
		}
	}

	public static String getSourcePositionFromStack(Context cx, int[] linep) {
		return cx.run(rhinoCx -> {
			EvaluatorException position = org.mozilla.javascript.Context.reportRuntimeError("");
			linep[0] = position.lineNumber();
			return position.sourceName();
		});
	}

	public static Object jsToJava(Context cx, Object value, Class<?> desiredType) {
		return cx.run(rhinoCx -> org.mozilla.javascript.Context.jsToJava(value, desiredType));
	}

	static Object wrap(Object value) {
		return value instanceof org.mozilla.javascript.Function function ? scriptable(function) : value;
	}

	static Scriptable scriptable(org.mozilla.javascript.Scriptable value) {
		if (value == null || value instanceof Scriptable) {
			return (Scriptable) value;
		}
		return value instanceof org.mozilla.javascript.Function function ? new FunctionView(function) : new ScriptableView(value);
	}

	/** Mozilla objects seen through this package's interfaces. */
	private static class ScriptableView implements Scriptable {
		final org.mozilla.javascript.Scriptable target;

		ScriptableView(org.mozilla.javascript.Scriptable target) {
			this.target = target;
		}

		@Override public String getClassName() { return target.getClassName(); }
		@Override public Object get(String name, org.mozilla.javascript.Scriptable start) { return target.get(name, start); }
		@Override public Object get(int index, org.mozilla.javascript.Scriptable start) { return target.get(index, start); }
		@Override public boolean has(String name, org.mozilla.javascript.Scriptable start) { return target.has(name, start); }
		@Override public boolean has(int index, org.mozilla.javascript.Scriptable start) { return target.has(index, start); }
		@Override public void put(String name, org.mozilla.javascript.Scriptable start, Object value) { target.put(name, start, value); }
		@Override public void put(int index, org.mozilla.javascript.Scriptable start, Object value) { target.put(index, start, value); }
		@Override public void delete(String name) { target.delete(name); }
		@Override public void delete(int index) { target.delete(index); }
		@Override public org.mozilla.javascript.Scriptable getPrototype() { return target.getPrototype(); }
		@Override public void setPrototype(org.mozilla.javascript.Scriptable prototype) { target.setPrototype(prototype); }
		@Override public org.mozilla.javascript.Scriptable getParentScope() { return target.getParentScope(); }
		@Override public void setParentScope(org.mozilla.javascript.Scriptable parent) { target.setParentScope(parent); }
		@Override public Object[] getIds() { return target.getIds(); }
		@Override public Object getDefaultValue(Class<?> hint) { return target.getDefaultValue(hint); }
		@Override public boolean hasInstance(org.mozilla.javascript.Scriptable instance) { return target.hasInstance(instance); }
	}

	private static final class FunctionView extends ScriptableView implements Function {
		FunctionView(org.mozilla.javascript.Function target) {
			super(target);
		}

		@Override
		public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope,
				org.mozilla.javascript.Scriptable thisObj, Object[] args) {
			return ((org.mozilla.javascript.Function) target).call(cx, scope, thisObj, args);
		}

		@Override
		public org.mozilla.javascript.Scriptable construct(org.mozilla.javascript.Context cx,
				org.mozilla.javascript.Scriptable scope, Object[] args) {
			return ((org.mozilla.javascript.Function) target).construct(cx, scope, args);
		}
	}
}
