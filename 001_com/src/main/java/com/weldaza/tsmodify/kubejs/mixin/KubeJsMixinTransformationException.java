package com.weldaza.tsmodify.kubejs.mixin;

/**
 * Thrown while a target class is transformed when a rule's bytecode plan cannot be applied; the class then fails to load.
 */
final class KubeJsMixinTransformationException extends RuntimeException {
    /**
     * Unchecked, carrying only a message and no cause.
     */
    KubeJsMixinTransformationException(String message) {
        super(message);
    }
}
