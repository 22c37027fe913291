/*
 * Hook kinds, each with the script-facing name used in messages, plus predicates that group kinds
 * by where they attach (method entry, method return or one instruction) and by what they may
 * change.
 */
package com.weldaza.tsmodify.kubejs.mixin;

/**
 * KubeJS mixin 目前支持的 Mixin 注入点钩子。
 */
enum KubeJsMixinHook {
	BEFORE("before"),
	AFTER("after"),
	MODIFY_ARGS("modifyArgs"),
	MODIFY_RETURN_VALUE("modifyReturnValue"),
	REPLACE("replace"),
	REDIRECT("redirect"),
	MODIFY_ARG("modifyArg"),
	MODIFY_VARIABLE("modifyVariable");

	private final String displayName;

	KubeJsMixinHook(String displayName) {
		this.displayName = displayName;
	}

	String displayName() {
		return displayName;
	}

	/**
	 * REPLACE counts as an entry hook together with BEFORE and MODIFY_ARGS.
	 */
	boolean isMethodEntryHook() {
		return this == BEFORE || this == MODIFY_ARGS || this == REPLACE;
	}

	boolean isMethodReturnHook() {
		return this == AFTER || this == MODIFY_RETURN_VALUE;
	}

	boolean isInstructionHook() {
		return this == REDIRECT || this == MODIFY_ARG || this == MODIFY_VARIABLE;
	}

	/**
	 * Every instruction hook, and only those, needs an instruction selector.
	 */
	boolean requiresInstructionTarget() {
		return isInstructionHook();
	}

	boolean supportsArgumentMutation() {
		return this == MODIFY_ARGS;
	}

	/**
	 * Example: BEFORE with cancellable true gives true and with false gives false; AFTER gives
	 * false either way.
	 */
	boolean supportsReturnValueMutation(boolean cancellable) {
		return this == MODIFY_RETURN_VALUE
				|| this == REPLACE
				|| this == REDIRECT
				|| (this == BEFORE && cancellable);
	}

	boolean supportsValueMutation() {
		return this == MODIFY_ARG || this == MODIFY_VARIABLE;
	}
}
