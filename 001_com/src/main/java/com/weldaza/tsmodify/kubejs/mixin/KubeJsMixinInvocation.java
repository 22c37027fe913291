/*
 * Holds the state of one intercepted call, which script callbacks read and change: the target
 * method's identity, the hook kind, the receiver, a private copy of the arguments, the return
 * value and, for instruction hooks, the selected invocation or local variable with its current
 * value. The constructor parses the argument, return-value and instruction-value types from the
 * descriptors once, and each setter converts its input to the matching type. Each action method
 * first asks the hook kind, and whether a type exists, before it changes anything. The flags
 * returnValueSet, valueSet and cancelled record what the script requested. After the callback, the
 * package-private currentArguments and requiresExplicitReturnValue let the calling code read that
 * outcome.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.Arrays;
import java.util.Objects;

import org.objectweb.asm.Type;

/**
 * Mutable view of one intercepted method call.
 *
 * <p>Action methods are valid only in hooks that support them; other hooks throw
 * {@link IllegalStateException}. Replacement values are converted to the target's Java types.</p>
 */
public final class KubeJsMixinInvocation {
    private final String targetClass;
    private final String methodName;
    private final String methodDescriptor;
    private final KubeJsMixinHook hook;
    private final boolean cancellable;
    private final Object receiver;
    /**
     * Owned copy of the caller's array, so setArgument and setArguments never write into the array
     * that was passed in.
     */
    private final Object[] arguments;
    /**
     * Parsed from methodDescriptor and indexed in parallel with arguments, so one checked index
     * selects both the value and its conversion type.
     */
    private final Type[] argumentTypes;
    /**
     * Null when the hook cannot change a return value or the relevant return type is void;
     * setReturnValue and requiresExplicitReturnValue both treat null as having no return value.
     */
    private final Type returnValueType;
    private final KubeJsMixinInstructionTarget instructionTarget;
    private final Object instructionReceiver;
    private final Object[] instructionArguments;
    /**
     * Non-null only for MODIFY_ARG on an invocation target or MODIFY_VARIABLE on a variable
     * target; getValue and setValue reject every other case.
     */
    private final Type valueType;
    private Object returnValue;
    /**
     * Separates a return value the script set, even to null, from the initial value given to the
     * constructor.
     */
    private boolean returnValueSet;
    private Object value;
    private boolean valueSet;
    private boolean cancelled;

    /**
     * Leaves every instruction field null, so valueType resolves to null and the value and
     * variable accessors throw for invocations built this way.
     */
    KubeJsMixinInvocation(
        String targetClass,
        String methodName,
        String methodDescriptor,
        KubeJsMixinHook hook,
        boolean cancellable,
        Object receiver,
        Object[] arguments,
        Object returnValue
    ) {
        this(
            targetClass,
            methodName,
            methodDescriptor,
            hook,
            cancellable,
            receiver,
            arguments,
            returnValue,
            null,
            null,
            null,
            null
        );
    }

    KubeJsMixinInvocation(
        String targetClass,
        String methodName,
        String methodDescriptor,
        KubeJsMixinHook hook,
        boolean cancellable,
        Object receiver,
        Object[] arguments,
        Object returnValue,
        KubeJsMixinInstructionTarget instructionTarget,
        Object instructionReceiver,
        Object[] instructionArguments,
        Object value
    ) {
        this.targetClass = Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        this.methodName = Objects.requireNonNull(methodName, "KubeJS mixin method name cannot be null");
        this.methodDescriptor =
            Objects.requireNonNull(methodDescriptor, "KubeJS mixin method descriptor cannot be null");
        this.hook = Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
        // Only a before-hook may be cancellable; cancel() checks this again before setting
        // cancelled.
        if (cancellable && hook != KubeJsMixinHook.BEFORE) {
            throw new IllegalArgumentException("KubeJS cancellable hooks must use the before hook");
        }
        this.cancellable = cancellable;
        this.receiver = receiver;
        Objects.requireNonNull(arguments, "KubeJS mixin arguments cannot be null");
        this.arguments = Arrays.copyOf(arguments, arguments.length);
        // Example: the descriptor "(ILjava/lang/String;)Z" gives the types int and String for
        // indexes 0 and 1.
        argumentTypes = Type.getArgumentTypes(methodDescriptor);
        // Resolved before the instruction field is assigned, so the constructor parameter is
        // passed directly; a redirect takes its type from the redirected call rather than from the
        // target method.
        returnValueType =
            resolveReturnValueType(methodDescriptor, hook, cancellable, instructionTarget);
        this.instructionTarget = instructionTarget;
        this.instructionReceiver = instructionReceiver;
        this.instructionArguments =
            instructionArguments == null
                ? null
                : Arrays.copyOf(instructionArguments, instructionArguments.length);
        valueType = resolveValueType(hook, instructionTarget);
        // The value passed in is readable at once, but it counts as unset until setReturnValue
        // runs.
        this.returnValue = returnValue;
        this.returnValueSet = false;
        this.value = value;
        this.valueSet = false;
        this.cancelled = false;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDescriptor() {
        return methodDescriptor;
    }

    public String getHook() {
        return hook.displayName();
    }

    public boolean isCancellable() {
        return cancellable;
    }

    /** Returns the instance receiver for an instance method, otherwise null. */
    public Object getReceiver() {
        return receiver;
    }

    /** Returns a snapshot of the current target arguments. */
    public Object[] getArguments() {
        return Arrays.copyOf(arguments, arguments.length);
    }

    public Object getArgument(int index) {
        return arguments[checkArgumentIndex(index)];
    }

    /** Replaces one target argument with a value converted to its Java parameter type. */
    public void setArgument(int index, Object argument) {
        requireArgumentMutation();
        int checkedIndex = checkArgumentIndex(index);
        // The index is checked before conversion, so an out-of-range index throws before the value
        // is converted.
        arguments[checkedIndex] = KubeJsMixinValueConverter.coerce(argument, argumentTypes[checkedIndex]);
    }

    /** Replaces every target argument with the converted values of the given array. */
    public void setArguments(Object[] replacementArguments) {
        requireArgumentMutation();
        Objects.requireNonNull(replacementArguments, "KubeJS mixin replacement arguments cannot be null");
        // Example: a target with 2 parameters given a 3-element array throws "expected 2 arguments
        // but received 3", and no element is replaced.
        if (replacementArguments.length != arguments.length) {
            throw new IllegalArgumentException(
                "KubeJS mixin expected " + arguments.length + " arguments but received "
                    + replacementArguments.length
            );
        }
        for (int index = 0; index < arguments.length; index++) {
            arguments[index] = KubeJsMixinValueConverter.coerce(replacementArguments[index], argumentTypes[index]);
        }
    }

    /** Gets the current return value. */
    public Object getReturnValue() {
        return returnValue;
    }

    /** Queues a converted return value when the hook supports return value changes. */
    public void setReturnValue(Object returnValue) {
        // Both checks are needed: the hook may allow return changes while the type is null because
        // the return type is void.
        if (!hook.supportsReturnValueMutation(cancellable) || returnValueType == null) {
            throw new IllegalStateException("This KubeJS mixin hook cannot change its return value");
        }
        this.returnValue = KubeJsMixinValueConverter.coerce(returnValue, returnValueType);
        this.returnValueSet = true;
    }

    public boolean isReturnValueSet() {
        return returnValueSet;
    }

    /** Returns the receiver for a selected method invocation, or null when unavailable. */
    public Object getInstructionReceiver() {
        return instructionReceiver;
    }

    /** Returns the selected method invocation's arguments as one snapshot. */
    public Object[] getInstructionArguments() {
        return instructionArguments == null
            ? null
            : Arrays.copyOf(instructionArguments, instructionArguments.length);
    }

    /** Returns the selected method invocation's owner in source notation. */
    public String getInstructionOwner() {
        // Turns an internal name such as "a/b/C" into "a.b.C"; a variable target or no target
        // gives null.
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke
            ? invoke.owner().replace('/', '.')
            : null;
    }

    public String getInstructionMethodName() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke
            ? invoke.methodName()
            : null;
    }

    public String getInstructionMethodDescriptor() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke
            ? invoke.methodDescriptor()
            : null;
    }

    /** Returns the ordinal of the selected invocation, or -1 for non-invocation hooks. */
    public int getInstructionOrdinal() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke
            ? invoke.ordinal()
            : -1;
    }

    /** Gets the one value exposed by the current instruction hook. */
    public Object getValue() {
        // The check uses valueType, not value, so a value supplied to the constructor stays hidden
        // on hooks without a resolved value type.
        if (valueType == null) {
            throw new IllegalStateException("This KubeJS mixin hook does not expose one mutable value");
        }
        return value;
    }

    /** Queues a converted replacement for the value of the current instruction. */
    public void setValue(Object value) {
        // Unlike getValue, this also requires the hook to allow value changes, so a value may be
        // readable but not writable.
        if (!hook.supportsValueMutation() || valueType == null) {
            throw new IllegalStateException("This KubeJS mixin hook cannot change an instruction value");
        }
        this.value = KubeJsMixinValueConverter.coerce(value, valueType);
        this.valueSet = true;
    }

    public boolean isValueSet() {
        return valueSet;
    }

    /** Gets the current value of the selected local variable. */
    public Object getVariableValue() {
        // Adds the variable-target check on top of getValue's own checks, so a MODIFY_ARG
        // invocation cannot be read through this method.
        requireVariableTarget();
        return getValue();
    }

    /** Queues a replacement value for the selected local variable. */
    public void setVariableValue(Object value) {
        requireVariableTarget();
        setValue(value);
    }

    /** Returns the selected local index or -1 for non-variable hooks. */
    public int getVariableIndex() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable
            ? variable.localIndex()
            : -1;
    }

    /** Returns the selected local descriptor or null for non-variable hooks. */
    public String getVariableDescriptor() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable
            ? variable.descriptor()
            : null;
    }

    /** Returns the access name for variable hooks, otherwise null. */
    public String getVariableAccess() {
        return instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable
            ? variable.access().displayName()
            : null;
    }

    /** Cancels a cancellable before-hook. */
    public void cancel() {
        // Repeats the constructor's rule so that a non-cancellable hook throws here rather than
        // setting the flag silently.
        if (!cancellable || hook != KubeJsMixinHook.BEFORE) {
            throw new IllegalStateException("This KubeJS mixin hook cannot cancel its target method");
        }
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    Object[] currentArguments() {
        // The calling code reads the possibly replaced arguments here; the copy keeps later
        // changes by the script from affecting the array already handed back.
        return Arrays.copyOf(arguments, arguments.length);
    }

    boolean requiresExplicitReturnValue() {
        if (returnValueType == null) {
            return false;
        }
        // && binds tighter than ||, so cancellation only counts for cancellable hooks. Example: a
        // cancelled before-hook on a method returning int gives true, while the same hook on a
        // void method gives false at the null check above.
        return hook == KubeJsMixinHook.REPLACE
            || hook == KubeJsMixinHook.REDIRECT
            || cancellable && cancelled;
    }

    private static Type resolveReturnValueType(
        String methodDescriptor,
        KubeJsMixinHook hook,
        boolean cancellable,
        KubeJsMixinInstructionTarget instructionTarget
    ) {
        // REDIRECT is tested first, so an invocation target takes priority over
        // supportsReturnValueMutation for redirect hooks.
        Type candidate;
        if (hook == KubeJsMixinHook.REDIRECT
            && instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke) {
            // A redirect returns in place of the redirected call, not the target method.
            candidate = invoke.returnType();
        } else if (hook.supportsReturnValueMutation(cancellable)) {
            candidate = Type.getReturnType(methodDescriptor);
        } else {
            return null;
        }
        // A void target or redirected call gives null, which blocks setReturnValue and makes
        // requiresExplicitReturnValue false.
        return candidate.getSort() == Type.VOID ? null : candidate;
    }

    private static Type resolveValueType(
        KubeJsMixinHook hook,
        KubeJsMixinInstructionTarget instructionTarget
    ) {
        if (hook == KubeJsMixinHook.MODIFY_ARG
            && instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke) {
            // The value is the one argument of the selected call at argumentIndex. Example:
            // argumentTypes (int, float) with argumentIndex 1 gives float.
            return invoke.argumentTypes()[invoke.argumentIndex()];
        }
        if (hook == KubeJsMixinHook.MODIFY_VARIABLE
            && instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable) {
            return variable.type();
        }
        return null;
    }

    private int checkArgumentIndex(int index) {
        // With no arguments, every index is rejected, and the message reads "outside 0..-1".
        if (index < 0 || index >= arguments.length) {
            throw new IndexOutOfBoundsException(
                "KubeJS mixin argument index " + index + " is outside 0.." + (arguments.length - 1)
            );
        }
        return index;
    }

    private void requireArgumentMutation() {
        // Whether a hook kind may change arguments is decided by the hook itself, not by
        // cancellable.
        if (!hook.supportsArgumentMutation()) {
            throw new IllegalStateException("This KubeJS mixin hook cannot change target method arguments");
        }
    }

    private void requireVariableTarget() {
        if (!(instructionTarget instanceof KubeJsMixinInstructionTarget.Variable)) {
            throw new IllegalStateException("This KubeJS mixin hook does not target a local variable");
        }
    }
}
