/*
 * Wraps a script function as a KubeJsMixinCallback together with the Rhino Context and Scriptable
 * that were current when it was bound. bind converts the script object with Context.jsToJava, and
 * each onInvoke routes the delegate call through context.callSync, so the script runs with its own
 * creation scope rather than whatever is current on the calling side.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.util.Objects;

/** Adapts a Rhino function while preserving the callback's creation scope and context. */
final class KubeJsMixinRhinoCallback implements KubeJsMixinCallback {
    private final Context context;
    private final Scriptable scope;
    private final KubeJsMixinCallback delegate;

    private KubeJsMixinRhinoCallback(Context context, Scriptable scope, KubeJsMixinCallback delegate) {
        this.context = Objects.requireNonNull(context, "KubeJS mixin callback context cannot be null");
        this.scope = Objects.requireNonNull(scope, "KubeJS mixin callback scope cannot be null");
        this.delegate = Objects.requireNonNull(delegate, "KubeJS mixin callback cannot be null");
    }

    static KubeJsMixinCallback bind(Context context, Scriptable scope, Object callback) {
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        // The cast relies on jsToJava returning an object of the requested interface type.
        KubeJsMixinCallback delegate = (KubeJsMixinCallback) Context.jsToJava(context, callback,
            KubeJsMixinCallback.class);
        return new KubeJsMixinRhinoCallback(context, scope, delegate);
    }

    @Override
    public void onInvoke(KubeJsMixinInvocation invocation) {
        Objects.requireNonNull(invocation, "KubeJS mixin invocation cannot be null");
        // The scope serves as both the scope and the this object, and the invocation is passed as
        // the sole argument.
        context.callSync(
            (ignoredContext, ignoredScope, ignoredThis, arguments) -> {
                // The lambda's context, scope and this parameters are ignored; only the forwarded
                // invocation reaches the delegate, and it returns null because onInvoke has no
                // result.
                delegate.onInvoke((KubeJsMixinInvocation) arguments[0]);
                return null;
            },
            scope,
            scope,
            new Object[]{invocation}
        );
    }
}
