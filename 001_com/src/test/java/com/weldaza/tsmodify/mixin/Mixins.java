/*
 * Invokes mixin handlers by reflection. For injections it appends a Mixin CallbackInfoReturnable
 * so callers can read whether the handler cancelled and what it returned.
 */
package com.weldaza.tsmodify.mixin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Calls a mixin's handler as the woven target would: on the mixin instance, with Mixin's own callback object. */
public final class Mixins {
	private Mixins() {
	}

	public static <R> CallbackInfoReturnable<R> inject(Object mixin, String handler, Object... args) {
		// The callback is cancellable and goes last, after the target method's own arguments.
		var callback = new CallbackInfoReturnable<R>(handler, true);
		var withCallback = Arrays.copyOf(args, args.length + 1);
		withCallback[args.length] = callback;
		call(mixin, handler, withCallback);
		return callback;
	}

	@SuppressWarnings("unchecked")
	public static <R> R call(Object mixin, String handler, Object... args) {
		// Walks up from the runtime class because the handlers are declared above the anonymous
		// subclass. The first method with the handler name is used, whatever its parameters.
		for (Class<?> type = mixin.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(handler)) {
					method.setAccessible(true);
					try {
						return (R) method.invoke(mixin, args);
					} catch (InvocationTargetException exception) {
						// Runtime exceptions from the handler are rethrown unchanged; checked ones
						// are wrapped.
						throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
					} catch (IllegalAccessException exception) {
						throw new IllegalStateException(exception);
					}
				}
			}
		}
		throw new IllegalArgumentException("No handler " + handler + " in " + mixin.getClass());
	}
}
