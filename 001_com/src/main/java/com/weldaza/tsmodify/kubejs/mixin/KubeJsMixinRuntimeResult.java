/*
 * Immutable pair of a flag saying whether a rule took effect and the value it produced.
 */
package com.weldaza.tsmodify.kubejs.mixin;

public final class KubeJsMixinRuntimeResult {
    /**
     * Shared instance for every not-applied result, with a null value.
     */
    private static final KubeJsMixinRuntimeResult NOT_APPLIED = new KubeJsMixinRuntimeResult(false, null);

    private final boolean applied;
    private final Object value;

    private KubeJsMixinRuntimeResult(boolean applied, Object value) {
        this.applied = applied;
        this.value = value;
    }

    static KubeJsMixinRuntimeResult notApplied() {
        return NOT_APPLIED;
    }

    static KubeJsMixinRuntimeResult applied(Object value) {
        return new KubeJsMixinRuntimeResult(true, value);
    }

    public boolean isApplied() {
        return applied;
    }

    public Object getValue() {
        return value;
    }
}
