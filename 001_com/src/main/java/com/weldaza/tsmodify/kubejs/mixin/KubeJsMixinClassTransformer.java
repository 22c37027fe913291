/*
 * ModLauncher transformer tied to one target class. targets names that class, castVote says YES
 * only while the registry holds active rules for it, reporting the class otherwise, and transform
 * passes the ClassNode to the registry to be rewritten in place.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Objects;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/**
 * 将 KubeJS mixin 规则应用到单个目标类的 ModLauncher 转换器。
 */
final class KubeJsMixinClassTransformer implements ITransformer<ClassNode> {
	private final String targetClass;
	private final Set<Target> targets;

	KubeJsMixinClassTransformer(String targetClass) {
		KubeJsMixinTargetPolicy.validateTargetClass(targetClass);
		this.targetClass = Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
		// Set.of makes the target set immutable, so targets can return it directly.
		this.targets = Set.of(Target.targetClass(targetClass));
	}

	@Override
	public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
		// ClassNode names use internal slash form, so "a/b/C" becomes "a.b.C" before comparison;
		// any other node throws instead of passing through untouched.
		if (input != null && input.name != null && targetClass.equals(input.name.replace('/', '.'))) {
			KubeJsMixinRuleRegistry.transform(targetClass, input);
			return input;
		}
		throw new KubeJsMixinTransformationException("KubeJS mixin transformer received an unexpected class node for " + targetClass);
	}

	@Override
	public TransformerVoteResult castVote(ITransformerVotingContext context) {
		// With no active rules the vote is NO and ModLauncher leaves the class unchanged.
		if (KubeJsMixinRuleRegistry.hasActiveRules(targetClass)) {
			return TransformerVoteResult.YES;
		}
		KubeJsMixinRuleRegistry.reportTargetWithoutActiveRules(targetClass);
		return TransformerVoteResult.NO;
	}

	@Override
	public Set<Target> targets() {
		return targets;
	}

	@Override
	public String[] labels() {
		// A new array on each call, so callers cannot alter a shared one.
		return new String[]{"kubejs-mixin", targetClass};
	}
}
