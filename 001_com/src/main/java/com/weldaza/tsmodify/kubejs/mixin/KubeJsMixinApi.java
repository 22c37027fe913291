/*
 * Script-facing registration entry for KubeJS mixin hooks. Each public method picks a hook kind
 * and, for instruction hooks, builds an Invoke or Variable selector; every call then funnels into
 * the private register. register first checks that the call comes from startup scripts during
 * their first load. It then binds the script callback to the script manager's Rhino context and
 * top-level scope, reads the current script file and line from the stack, and hands everything to
 * KubeJsMixinRuleRegistry, whose result is returned. Only cancellableBefore passes cancellable as
 * true.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.Context;

import java.util.Objects;

/**
 * 通过 startup_scripts 暴露的 KubeJS mixin 注册入口。
 */
public final class KubeJsMixinApi {
	private final ScriptManager scriptManager;

	/**
	 * Must be non-null; its type, load flags, context and scope are read on every registration.
	 */
	public KubeJsMixinApi(ScriptManager scriptManager) {
		this.scriptManager = Objects.requireNonNull(scriptManager, "KubeJS script manager cannot be null");
	}

	public KubeJsMixinRegistration before(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.BEFORE, false, callback);
	}

	/**
	 * Same BEFORE hook with cancellable set; KubeJsMixinHook lets a cancellable BEFORE change the
	 * return value, which a plain before cannot.
	 */
	public KubeJsMixinRegistration cancellableBefore(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.BEFORE, true, callback);
	}

	public KubeJsMixinRegistration after(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.AFTER, false, callback);
	}

	public KubeJsMixinRegistration modifyArgs(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.MODIFY_ARGS, false, callback);
	}

	public KubeJsMixinRegistration modifyReturnValue(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.MODIFY_RETURN_VALUE, false, callback);
	}

	public KubeJsMixinRegistration replace(String targetClass, String methodName, String methodDescriptor, Object callback) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.REPLACE, false, callback);
	}

	/**
	 * Overload that selects the first matching call by defaulting ordinal to 0.
	 */
	public KubeJsMixinRegistration redirect(
			String targetClass,
			String methodName,
			String methodDescriptor,
			String instructionOwner,
			String instructionMethodName,
			String instructionMethodDescriptor,
			Object callback
	) {
		return redirect(targetClass, methodName, methodDescriptor, instructionOwner, instructionMethodName, instructionMethodDescriptor, 0, callback);
	}

	public KubeJsMixinRegistration redirect(
			String targetClass,
			String methodName,
			String methodDescriptor,
			String instructionOwner,
			String instructionMethodName,
			String instructionMethodDescriptor,
			int ordinal,
			Object callback
	) {
		// Redirect covers the whole call, so the argument index is -1; only modifyArg passes a
		// real index.
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.REDIRECT, false,
				new KubeJsMixinInstructionTarget.Invoke(instructionOwner, instructionMethodName, instructionMethodDescriptor, ordinal, -1), callback);
	}

	/**
	 * Defaults ordinal to 0; in the longer overload the ordinal comes before argumentIndex, so
	 * script callers must keep the two ints in that order.
	 */
	public KubeJsMixinRegistration modifyArg(
			String targetClass,
			String methodName,
			String methodDescriptor,
			String instructionOwner,
			String instructionMethodName,
			String instructionMethodDescriptor,
			int argumentIndex,
			Object callback
	) {
		return modifyArg(targetClass, methodName, methodDescriptor, instructionOwner, instructionMethodName, instructionMethodDescriptor, 0, argumentIndex, callback);
	}

	public KubeJsMixinRegistration modifyArg(
			String targetClass,
			String methodName,
			String methodDescriptor,
			String instructionOwner,
			String instructionMethodName,
			String instructionMethodDescriptor,
			int ordinal,
			int argumentIndex,
			Object callback
	) {
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.MODIFY_ARG, false,
				new KubeJsMixinInstructionTarget.Invoke(instructionOwner, instructionMethodName, instructionMethodDescriptor, ordinal, argumentIndex), callback);
	}

	/**
	 * Defaults ordinal to 0, selecting the first matching load or store.
	 */
	public KubeJsMixinRegistration modifyVariable(
			String targetClass,
			String methodName,
			String methodDescriptor,
			int localIndex,
			String variableDescriptor,
			String access,
			Object callback
	) {
		return modifyVariable(targetClass, methodName, methodDescriptor, localIndex, variableDescriptor, access, 0, callback);
	}

	public KubeJsMixinRegistration modifyVariable(
			String targetClass,
			String methodName,
			String methodDescriptor,
			int localIndex,
			String variableDescriptor,
			String access,
			int ordinal,
			Object callback
	) {
		// The access string is parsed here, so an invalid value fails at registration time with
		// IllegalArgumentException.
		return register(targetClass, methodName, methodDescriptor, KubeJsMixinHook.MODIFY_VARIABLE, false,
				new KubeJsMixinInstructionTarget.Variable(
						localIndex, variableDescriptor, KubeJsMixinInstructionTarget.VariableAccess.fromScriptValue(access), ordinal), callback);
	}

	private KubeJsMixinRegistration register(
			String targetClass,
			String methodName,
			String methodDescriptor,
			KubeJsMixinHook hook,
			boolean cancellable,
			Object callback
	) {
		// Method-level hooks pass no instruction selector.
		return register(targetClass, methodName, methodDescriptor, hook, cancellable, null, callback);
	}

	private KubeJsMixinRegistration register(
			String targetClass,
			String methodName,
			String methodDescriptor,
			KubeJsMixinHook hook,
			boolean cancellable,
			KubeJsMixinInstructionTarget instructionTarget,
			Object callback
	) {
		// Runs before the callback check and binding, so a call from the wrong script type or a
		// reload fails first.
		requireStartupRegistration();
		Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
		// The callback is bound once, at registration, against the manager's context and top-level
		// scope.
		KubeJsMixinCallback handler = KubeJsMixinRhinoCallback.bind(scriptManager.context, scriptManager.topLevelScope, callback);
		// One-element array used as an out parameter: getSourcePositionFromStack writes the line
		// into line[0] and returns the source name.
		int[] line = new int[1];
		String source = Context.getSourcePositionFromStack(scriptManager.context, line);
		return KubeJsMixinRuleRegistry.register(targetClass, methodName, methodDescriptor, hook, cancellable, instructionTarget, source, line[0], handler);
	}

	/**
	 * Two conditions must hold: the script type is STARTUP, and the manager is on its first load
	 * with canListenEvents set; a reload fails with a restart hint.
	 */
	private void requireStartupRegistration() {
		if (scriptManager.scriptType != ScriptType.STARTUP) {
			throw new IllegalStateException("KubeJS mixin hooks can only be registered from startup_scripts");
		}
		if (scriptManager.firstLoad && scriptManager.canListenEvents) {
			return;
		}
		throw new IllegalStateException(
				"KubeJS mixin hooks can only be registered during the first startup script load; restart the game after changing them");
	}
}
