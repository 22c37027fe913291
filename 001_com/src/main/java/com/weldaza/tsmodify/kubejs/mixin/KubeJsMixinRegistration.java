package com.weldaza.tsmodify.kubejs.mixin;

/**
 * Handle for a registered KubeJS mixin.
 */
public final class KubeJsMixinRegistration {
    /**
     * Every call reads live state from the rule, so results can change after registration.
     */
    private final AbstractKubeJsMixinRule rule;

    KubeJsMixinRegistration(AbstractKubeJsMixinRule rule) {
        this.rule = rule;
    }

    /** Returns the id of the registered rule. */
    public String getId() {
        return rule.id();
    }

    /** Returns the name of the rule's current state. */
    public String getState() {
        return rule.stateName();
    }

    /** Returns whether the rule is active. */
    public boolean isActive() {
        return rule.isActive();
    }

    /** Requests that the rule be disabled and returns the rule's result. */
    public boolean disable() {
        // The boolean comes from the rule, which decides what a repeated disable returns.
        return rule.disable();
    }
}
