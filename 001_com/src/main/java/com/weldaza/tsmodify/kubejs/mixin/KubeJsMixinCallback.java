package com.weldaza.tsmodify.kubejs.mixin;

/**
 * KubeJS mixin 规则触发时调用的回调，Rhino 回调会绑定为此接口。
 */
@FunctionalInterface
public interface KubeJsMixinCallback {
	/**
	 * Throwing from here disables the calling rule, except for JVM and linkage errors.
	 */
	void onInvoke(KubeJsMixinInvocation invocation);
}
