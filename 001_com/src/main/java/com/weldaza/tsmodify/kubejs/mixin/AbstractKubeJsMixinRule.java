/*
 * Holds one registered hook: the target class, method and descriptor, the hook kind, an optional
 * instruction selector and where the script registered it, and runs its callback through invoke. A
 * rule starts ACTIVE. The first callback failure moves it to DISABLED, and clear moves it to
 * CLEARED; in either state invoke does nothing and returns null. A per-thread set of running rule
 * ids keeps a rule from running again while its own callback is still on that thread's stack.
 * Subclasses supply invokeCallback, and invoke wraps it with the re-entry guard, the return-value
 * check and failure handling.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * KubeJS mixin 规则的基类：回调失败后停用该规则，并跳过同一线程内的重入调用。
 */
abstract class AbstractKubeJsMixinRule {
	/**
	 * Ids of rules whose callback is currently running on this thread; invoke adds on entry and
	 * removes in finally.
	 */
	private static final ThreadLocal<Set<String>> ACTIVE_RULES = ThreadLocal.withInitial(HashSet::new);

	private final String id;
	private final String targetClass;
	private final String methodName;
	private final String methodDescriptor;
	private final KubeJsMixinHook hook;
	private final boolean cancellable;
	private final KubeJsMixinInstructionTarget instructionTarget;
	private final String source;
	private final int line;
	/**
	 * Atomic so threads can race on disable and clear; only one caller can win the ACTIVE to
	 * DISABLED change.
	 */
	private final AtomicReference<KubeJsMixinRuleState> state;

	AbstractKubeJsMixinRule(
			String id,
			String targetClass,
			String methodName,
			String methodDescriptor,
			KubeJsMixinHook hook,
			boolean cancellable,
			KubeJsMixinInstructionTarget instructionTarget,
			String source,
			int line
	) {
		this.id = Objects.requireNonNull(id, "KubeJS mixin rule id cannot be null");
		this.targetClass = Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
		this.methodName = Objects.requireNonNull(methodName, "KubeJS mixin method name cannot be null");
		this.methodDescriptor = Objects.requireNonNull(methodDescriptor, "KubeJS mixin method descriptor cannot be null");
		this.hook = Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
		this.cancellable = cancellable;
		// May be null for hooks that have no instruction selector; register passes null for those.
		this.instructionTarget = instructionTarget;
		// Source is only used in the failure log, so a missing one becomes a placeholder rather
		// than an error.
		this.source = source == null ? "<unknown>" : source;
		this.line = line;
		this.state = new AtomicReference<>(KubeJsMixinRuleState.ACTIVE);
	}

	final String id() {
		return id;
	}

	final String targetClass() {
		return targetClass;
	}

	final String methodName() {
		return methodName;
	}

	final String methodDescriptor() {
		return methodDescriptor;
	}

	final KubeJsMixinHook hook() {
		return hook;
	}

	final boolean cancellable() {
		return cancellable;
	}

	final KubeJsMixinInstructionTarget instructionTarget() {
		return instructionTarget;
	}

	final boolean isActive() {
		return state.get() == KubeJsMixinRuleState.ACTIVE;
	}

	final String stateName() {
		return state.get().name().toLowerCase(Locale.ROOT);
	}

	/**
	 * True only for the call that actually changed ACTIVE to DISABLED; an already disabled or
	 * cleared rule is left as is and gives false.
	 */
	final boolean disable() {
		return state.compareAndSet(KubeJsMixinRuleState.ACTIVE, KubeJsMixinRuleState.DISABLED);
	}

	/**
	 * Unconditional, so it also overrides DISABLED.
	 */
	final void clear() {
		state.set(KubeJsMixinRuleState.CLEARED);
	}

	/**
	 * Method-level overload: instruction receiver, instruction arguments and value are all null.
	 */
	final KubeJsMixinInvocation invoke(Object receiver, Object[] arguments, Object returnValue) {
		return invoke(receiver, arguments, returnValue, null, null, null);
	}

	final KubeJsMixinInvocation invoke(
			Object receiver,
			Object[] arguments,
			Object returnValue,
			Object instructionReceiver,
			Object[] instructionArguments,
			Object value
	) {
		// Disabled or cleared rules return null, the same result as a skipped re-entry or a failed
		// callback.
		if (!isActive()) {
			return null;
		}
		// Checked before the try block, so null arguments throw to the caller and do not disable
		// the rule.
		Objects.requireNonNull(arguments, "KubeJS mixin arguments cannot be null");
		Set<String> activeRules = ACTIVE_RULES.get();
		// add returns false when this id is already running on this thread, for example when the
		// callback calls the hooked method again; the nested call is skipped instead of recursing.
		if (!activeRules.add(id)) {
			KubeJS.LOGGER.warn("Skipped re-entrant KubeJS mixin rule {}", id);
			return null;
		}
		try {
			KubeJsMixinInvocation invocation = new KubeJsMixinInvocation(
					targetClass, methodName, methodDescriptor, hook, cancellable,
					receiver, arguments, returnValue,
					instructionTarget, instructionReceiver, instructionArguments, value
			);
			invokeCallback(invocation);
			// A hook that needs an explicit return value but left it unset throws here; the catch
			// below then disables the rule.
			if (invocation.requiresExplicitReturnValue() && !invocation.isReturnValueSet()) {
				throw new IllegalStateException(
						"KubeJS mixin " + hook.displayName() + " callback must set a return value before replacing a non-void invocation");
			}
			return invocation;
		} catch (Throwable throwable) {
			// JVM-level errors escape unchanged; any other throwable is swallowed and disables the
			// rule.
			rethrowFatal(throwable);
			// Only the thread that wins disable logs, so concurrent failures of one rule produce a
			// single error entry.
			if (disable()) {
				KubeJS.LOGGER.error(
						"Disabled KubeJS mixin rule {} for {}#{}{} ({}) from {}:{} after callback failure",
						id, targetClass, methodName, methodDescriptor, hook.displayName(), source, line, throwable);
			}
			return null;
		} finally {
			// Runs even when a fatal error is rethrown, so this id never stays marked and block
			// later calls on the thread.
			activeRules.remove(id);
			if (activeRules.isEmpty()) {
				// Dropping the empty set frees the thread-local entry on threads that no longer
				// run hooks.
				ACTIVE_RULES.remove();
			}
		}
	}

	/**
	 * Rethrows VirtualMachineError, ThreadDeath and LinkageError; returns normally for anything
	 * else.
	 */
	private static void rethrowFatal(Throwable throwable) {
		if (throwable instanceof VirtualMachineError virtualMachineError) {
			throw virtualMachineError;
		}
		if (throwable instanceof ThreadDeath threadDeath) {
			throw threadDeath;
		}
		if (throwable instanceof LinkageError linkageError) {
			throw linkageError;
		}
	}

	/**
	 * Runs the bound script callback; anything it throws disables the rule.
	 */
	protected abstract void invokeCallback(KubeJsMixinInvocation invocation);
}
