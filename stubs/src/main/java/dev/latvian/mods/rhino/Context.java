// Stand-in for KubeJS Rhino's Context: only what this project calls.
package dev.latvian.mods.rhino;

import dev.latvian.mods.rhino.util.wrap.TypeWrapperFactory;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.lc.type.TypeInfo;

/** Holds a Mozilla Rhino context and enters it on the calling thread for each piece of work. */
public class Context {
	private static final ContextFactory FACTORY = new ContextFactory();

	private final org.mozilla.javascript.Context rhino;
	private final TypeWrappers typeWrappers = new TypeWrappers();
	/**
	 * Nothing in this stub reads the flag, so setting it has no effect; in Rhino it makes compiled
	 * scripts report instruction counts to the context.
	 */
	public boolean generateObserverCount;

	public Context() {
		rhino = FACTORY.enterContext();
		try {
			rhino.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
			rhino.setInterpretedMode(true);
			rhino.setWrapFactory(new TypeWrappingFactory());
			rhino.getWrapFactory().setJavaPrimitiveWrap(false);
			rhino.putThreadLocal(Context.class, this);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	public TypeWrappers getTypeWrappers() {
		return typeWrappers;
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
					? cx.getWrapFactory().wrapJavaClass(cx, scope, type)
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
		// This uses Mozilla's conversion, which never consults the registered type wrappers.
		// KubeJS Rhino's conversion applies them.
		return cx.run(rhinoCx -> org.mozilla.javascript.Context.jsToJava(value, desiredType));
	}

	/** A call from a script into Java hands each argument to the type wrapper registered for its parameter type. */
	private final class TypeWrappingFactory extends WrapFactory {
		@Override
		public org.mozilla.javascript.Scriptable wrapAsJavaObject(org.mozilla.javascript.Context cx,
				org.mozilla.javascript.Scriptable scope, Object javaObject, TypeInfo staticType) {
			var wrapped = super.wrapAsJavaObject(cx, scope, javaObject, staticType);
			return wrapped.getClass() != NativeJavaObject.class ? wrapped : new NativeJavaObject(scope, javaObject, staticType) {
				@Override
				public Object get(String name, org.mozilla.javascript.Scriptable start) {
					return wrapArguments(javaObject.getClass(), name, super.get(name, start));
				}
			};
		}

		@Override
		public org.mozilla.javascript.Scriptable wrapJavaClass(org.mozilla.javascript.Context cx,
				org.mozilla.javascript.Scriptable scope, Class<?> javaClass) {
			return new NativeJavaClass(scope, javaClass) {
				@Override
				public Object get(String name, org.mozilla.javascript.Scriptable start) {
					return wrapArguments(javaClass, name, super.get(name, start));
				}
			};
		}
	}

	private Object wrapArguments(Class<?> owner, String name, Object member) {
		if (!(member instanceof NativeJavaMethod method)) {
			return member;
		}
		var function = new org.mozilla.javascript.BaseFunction() {
			@Override
			public Object call(org.mozilla.javascript.Context cx, org.mozilla.javascript.Scriptable scope,
					org.mozilla.javascript.Scriptable thisObj, Object[] args) {
				var wrapped = args.clone();
				for (var candidate : owner.getMethods()) {
					if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
						for (int i = 0; i < args.length; i++) {
							if (typeWrappers.getWrapperFactory(candidate.getParameterTypes()[i], args[i])
									instanceof TypeWrapperFactory.Simple<?> factory) {
								wrapped[i] = factory.wrap(args[i]);
							}
						}
					}
				}
				return method.call(cx, scope, thisObj, wrapped);
			}
		};
		function.setParentScope(method.getParentScope());
		function.setPrototype(method.getPrototype());
		return function;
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
