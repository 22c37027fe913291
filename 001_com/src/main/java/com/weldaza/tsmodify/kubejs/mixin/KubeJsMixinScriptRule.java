/*
 * Rule whose invocation is handled by a script callback supplied at registration; the registry
 * creates these in newRule with a generated id and a source that is never null.
 */
package com.weldaza.tsmodify.kubejs.mixin;

final class KubeJsMixinScriptRule extends AbstractKubeJsMixinRule {
    private final KubeJsMixinCallback callback;

    KubeJsMixinScriptRule(
            String id,
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinInstructionTarget instructionTarget,
            String source,
            int line,
            KubeJsMixinCallback callback
    ) {
        super(id, targetClass, methodName, methodDescriptor, hook, cancellable, instructionTarget, source, line);
        this.callback = callback;
    }

    /**
     * Hands the invocation, as received from the base class, to the script callback without
     * changes.
     */
    @Override
    protected void invokeCallback(KubeJsMixinInvocation sanitizedInvocation) {
        callback.onInvoke(sanitizedInvocation);
    }
}
