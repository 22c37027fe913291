/*
 * Public static entry points, one per hook kind, that each forward their arguments unchanged to
 * the matching package-private method of the rule registry and return its result. Each takes the
 * rule id to look up at call time, the receiver and the method's arguments. When no active rule
 * with that id and hook exists, the value-returning methods give back what they were passed and
 * the result-returning ones report not applied.
 */
package com.weldaza.tsmodify.kubejs.mixin;

public final class KubeJsMixinRuntime {
    private KubeJsMixinRuntime() {
    }

    public static void before(String ruleId, Object receiver, Object[] arguments) {
        KubeJsMixinRuleRegistry.invokeBefore(ruleId, receiver, arguments);
    }

    /**
     * A result whose isApplied() is true means the rule cancelled the call; its value is the
     * return value the rule set.
     */
    public static KubeJsMixinRuntimeResult cancellableBefore(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeCancellableBefore(ruleId, receiver, arguments);
    }

    public static Object[] modifyArguments(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeModifyArguments(ruleId, receiver, arguments);
    }

    public static void after(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        KubeJsMixinRuleRegistry.invokeAfter(ruleId, receiver, arguments, returnValue);
    }

    public static Object modifyReturnValue(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        return KubeJsMixinRuleRegistry.invokeModifyReturnValue(ruleId, receiver, arguments, returnValue);
    }

    /**
     * Applied whenever the rule ran and returned an invocation, even if the value is null.
     */
    public static KubeJsMixinRuntimeResult replace(String ruleId, Object receiver, Object[] arguments) {
        return KubeJsMixinRuleRegistry.invokeReplace(ruleId, receiver, arguments);
    }

    public static KubeJsMixinRuntimeResult redirect(
            String ruleId,
            Object receiver,
            Object[] arguments,
            Object instructionReceiver,
            Object[] instructionArguments
    ) {
        return KubeJsMixinRuleRegistry.invokeRedirect(
                ruleId,
                receiver,
                arguments,
                instructionReceiver,
                instructionArguments
        );
    }

    /**
     * The value is the one being changed; the method returns the value to use in its place.
     */
    public static Object modifyArg(
            String ruleId,
            Object receiver,
            Object[] arguments,
            Object instructionReceiver,
            Object[] instructionArguments,
            Object value
    ) {
        return KubeJsMixinRuleRegistry.invokeModifyArg(
                ruleId,
                receiver,
                arguments,
                instructionReceiver,
                instructionArguments,
                value
        );
    }

    public static Object modifyVariable(String ruleId, Object receiver, Object[] arguments, Object value) {
        return KubeJsMixinRuleRegistry.invokeModifyVariable(ruleId, receiver, arguments, value);
    }
}
