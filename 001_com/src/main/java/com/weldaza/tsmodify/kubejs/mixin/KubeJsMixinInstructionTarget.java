/*
 * Instruction-level selectors for hooks inside a target method. Invoke picks the ordinal-th call
 * to one method, with an optional argument index; Variable picks the ordinal-th load or store of a
 * local slot with a given type descriptor. describe renders either one as text.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Locale;

import org.objectweb.asm.Type;

/**
 * 指令级选择器：方法调用或局部变量读写。
 */
sealed interface KubeJsMixinInstructionTarget
		permits KubeJsMixinInstructionTarget.Invoke, KubeJsMixinInstructionTarget.Variable {
	String describe();

	record Invoke(String owner, String methodName, String methodDescriptor, int ordinal, int argumentIndex)
			implements KubeJsMixinInstructionTarget {
		public Invoke {
			// Owner is stored in internal slash form, so "a.b.C" becomes "a/b/C"; null is kept as
			// null.
			owner = owner == null ? null : owner.replace('.', '/');
		}

		/**
		 * Derived from the descriptor on each call; for "(ILjava/lang/String;)V" this gives int
		 * and String, and returnType gives void.
		 */
		Type[] argumentTypes() {
			return Type.getArgumentTypes(methodDescriptor);
		}

		Type returnType() {
			return Type.getReturnType(methodDescriptor);
		}

		@Override
		public String describe() {
			return owner.replace('/', '.') + '#' + methodName + methodDescriptor + " at ordinal " + ordinal;
		}
	}

	record Variable(int localIndex, String descriptor, VariableAccess access, int ordinal)
			implements KubeJsMixinInstructionTarget {
		Type type() {
			return Type.getType(descriptor);
		}

		@Override
		public String describe() {
			return access.displayName + " local " + localIndex + " (" + descriptor + ") at ordinal " + ordinal;
		}
	}

	enum VariableAccess {
		LOAD("load"),
		STORE("store");

		private final String displayName;

		VariableAccess(String displayName) {
			this.displayName = displayName;
		}

		/**
		 * Trims and uppercases before lookup, so " load " maps to LOAD; null or any other value
		 * throws IllegalArgumentException with the raw input in the message.
		 */
		static VariableAccess fromScriptValue(String value) {
			if (value == null) {
				throw new IllegalArgumentException("KubeJS modifyVariable access cannot be null");
			}
			try {
				return VariableAccess.valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException exception) {
				throw new IllegalArgumentException("KubeJS modifyVariable access must be LOAD or STORE, not " + value, exception);
			}
		}

		String displayName() {
			return displayName;
		}
	}
}
