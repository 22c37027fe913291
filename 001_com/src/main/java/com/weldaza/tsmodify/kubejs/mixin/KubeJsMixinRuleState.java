/*
 * Three states a mixin rule can be in: active, disabled, cleared.
 */
package com.weldaza.tsmodify.kubejs.mixin;

enum KubeJsMixinRuleState {
    ACTIVE,
    DISABLED,
    CLEARED
}
