/*
 * Keeps the KubeJS mixin rules created by scripts, indexed both by target class name and by
 * generated id, with every map, set and flag guarded by one lock. Registration validates the
 * request, builds a rule, stores it and installs the class transformer for its target, undoing the
 * store if installation fails. When a target class is transformed, its active rules are copied and
 * handed to the bytecode injector while the target is marked, so new registrations for it are
 * refused. The invoke methods look a rule up by id and hook at call time and fall back to the
 * values they were given when no active rule matches, so a rule made inactive after injection
 * stops taking effect.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.kubejs.KubeJS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.objectweb.asm.tree.ClassNode;

public final class KubeJsMixinRuleRegistry {
    /**
     * Held for every read and write of the maps, sets and flag below; the invoke methods hold it
     * only inside findActiveRule, so rule callbacks run without it.
     */
    private static final Object LOCK = new Object();
    /**
     * Counter behind rule ids; the first rule gets "tsmodify:kubejs:1", and because clear() does
     * not reset it, an id is never handed out twice in one run.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * Rules per target class in registration order; remove() drops a key once its list is empty,
     * and clear() empties the whole map.
     */
    private static final Map<String, List<AbstractKubeJsMixinRule>> RULES_BY_TARGET = new HashMap<>();
    /**
     * Lookup used by the invoke methods, keyed by the generated id.
     */
    private static final Map<String, AbstractKubeJsMixinRule> RULES_BY_ID = new HashMap<>();
    /**
     * Targets whose transform is running right now; both register methods refuse any target in
     * this set.
     */
    private static final Set<String> TRANSFORMING_TARGETS = new HashSet<>();
    /**
     * Targets already warned about in reportTargetWithoutActiveRules, so the warning appears once
     * per target until a new rule for it is added or the registry is cleared.
     */
    private static final Set<String> REPORTED_TARGETS_WITHOUT_RULES = new HashSet<>();
    /**
     * Makes onKubeJsCacheClear log only once until clear() resets it.
     */
    private static boolean reportedCacheRetention;

    private KubeJsMixinRuleRegistry() {
    }

    /**
     * Same as the full overload with no instruction target.
     */
    static KubeJsMixinRegistration register(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            String source,
            int line,
            KubeJsMixinCallback callback
    ) {
        return register(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                null,
                source,
                line,
                callback
        );
    }

    /**
     * Registers a script rule and installs the transformer for its target; the returned
     * registration wraps the stored rule.
     */
    static KubeJsMixinRegistration register(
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
        // Null checks and policy validation run before the lock, and the id is drawn in newRule
        // before the transforming check, so a refused registration still uses up an id.
        Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        KubeJsMixinTargetPolicy.validate(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                instructionTarget
        );
        KubeJsMixinScriptRule rule = newRule(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                instructionTarget,
                source,
                line,
                callback
        );

        synchronized (LOCK) {
            // Checked under the same lock that transform holds while it copies the rules and marks
            // the target, so no rule can be added for a target while its injection is running.
            if (TRANSFORMING_TARGETS.contains(targetClass)) {
                throw new IllegalStateException("KubeJS mixin target is currently being transformed; register hooks before class loading: " + targetClass);
            }
            // The rule is stored before install is called; if install throws a RuntimeException or
            // LinkageError, remove() clears the rule and drops it from both maps before the
            // exception is rethrown, so a failed registration leaves nothing stored.
            add(rule);
            try {
                ModLauncherMixinTransformerInstaller.install(targetClass);
            } catch (RuntimeException | LinkageError exception) {
                remove(rule);
                throw exception;
            }
            // Logged while still holding the lock because logRegistration reads the maps.
            logRegistration(rule);
        }
        return new KubeJsMixinRegistration(rule);
    }

    static KubeJsMixinRegistration registerForTesting(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinCallback callback
    ) {
        return registerForTesting(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                null,
                callback
        );
    }

    static KubeJsMixinRegistration registerForTesting(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinInstructionTarget instructionTarget,
            KubeJsMixinCallback callback
    ) {
        Objects.requireNonNull(hook, "KubeJS mixin hook cannot be null");
        Objects.requireNonNull(callback, "KubeJS mixin callback cannot be null");
        KubeJsMixinTargetPolicy.validate(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                instructionTarget
        );
        KubeJsMixinScriptRule rule = newRule(
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                instructionTarget,
                "test",
                0,
                callback
        );
        synchronized (LOCK) {
            if (TRANSFORMING_TARGETS.contains(targetClass)) {
                throw new IllegalStateException("KubeJS mixin target is currently being transformed: " + targetClass);
            }
            add(rule);
        }
        return new KubeJsMixinRegistration(rule);
    }

    /**
     * Ids take the form "tsmodify:kubejs:" plus the next counter value; a null source is stored as
     * "<unknown>".
     */
    private static KubeJsMixinScriptRule newRule(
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
        String id = "tsmodify:kubejs:" + NEXT_ID.incrementAndGet();
        return new KubeJsMixinScriptRule(
                id,
                targetClass,
                methodName,
                methodDescriptor,
                hook,
                cancellable,
                instructionTarget,
                source == null ? "<unknown>" : source,
                line,
                callback
        );
    }

    /**
     * Callers hold LOCK. Taking the target out of the reported set lets a later class load without
     * active rules warn again.
     */
    private static void add(AbstractKubeJsMixinRule rule) {
        RULES_BY_TARGET.computeIfAbsent(rule.targetClass(), ignored -> new ArrayList<>()).add(rule);
        RULES_BY_ID.put(rule.id(), rule);
        REPORTED_TARGETS_WITHOUT_RULES.remove(rule.targetClass());
    }

    /**
     * Callers hold LOCK. The rule is cleared first, then dropped from the id map and its target
     * list; the target key goes away when its list becomes empty, and a missing list just ends the
     * method.
     */
    private static void remove(AbstractKubeJsMixinRule rule) {
        rule.clear();
        RULES_BY_ID.remove(rule.id());
        List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(rule.targetClass());
        if (rules == null) {
            return;
        }
        rules.remove(rule);
        if (rules.isEmpty()) {
            RULES_BY_TARGET.remove(rule.targetClass());
        }
    }

    /**
     * True only if at least one rule stored for the target is active; a target with no rules, or
     * only inactive ones, gives false.
     */
    static boolean hasActiveRules(String targetClass) {
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(targetClass);
            return rules != null && rules.stream().anyMatch(AbstractKubeJsMixinRule::isActive);
        }
    }

    /**
     * Warns once per target that has no active rules; the decision is made under the lock and the
     * logging after it is released.
     */
    static void reportTargetWithoutActiveRules(String targetClass) {
        boolean report;
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> rules = RULES_BY_TARGET.get(targetClass);
            boolean hasActiveRules = rules != null && rules.stream().anyMatch(AbstractKubeJsMixinRule::isActive);
            // Because of the short-circuit, the target is only marked as reported when it has no
            // active rules.
            report = !hasActiveRules && REPORTED_TARGETS_WITHOUT_RULES.add(targetClass);
        }
        if (report) {
            KubeJS.LOGGER.warn(
                    "KubeJS mixin target {} is being defined without active rules; its hooks will not run. Rules were cleared, disabled, or registered too late before this one-shot class load.",
                    targetClass
            );
        }
    }

    /**
     * Checks that the node matches the requested class, then injects the target's active rules
     * into it.
     */
    static void transform(String targetClass, ClassNode targetNode) {
        Objects.requireNonNull(targetClass, "KubeJS mixin target class cannot be null");
        Objects.requireNonNull(targetNode, "KubeJS mixin target class node cannot be null");
        // The node name is in internal form, so "a/b/C" must match "a.b.C"; a null name or a
        // mismatch throws before any state changes.
        if (targetNode.name == null || !targetClass.equals(targetNode.name.replace('/', '.'))) {
            throw new KubeJsMixinTransformationException(
                    "KubeJS mixin registry received an unexpected class node for " + targetClass
            );
        }

        List<AbstractKubeJsMixinRule> rules;
        synchronized (LOCK) {
            List<AbstractKubeJsMixinRule> registeredRules = RULES_BY_TARGET.get(targetClass);
            // No stored rules: return without marking the target.
            if (registeredRules == null || registeredRules.isEmpty()) {
                return;
            }
            // The active rules are copied into a new list, so registry changes made during
            // injection do not affect this pass.
            rules = registeredRules.stream()
                    .filter(AbstractKubeJsMixinRule::isActive)
                    .toList();
            // Marked even when no rule is active, so registering for this target fails until the
            // finally block below runs.
            TRANSFORMING_TARGETS.add(targetClass);
        }
        try {
            if (!rules.isEmpty()) {
                KubeJsMixinBytecodeInjector.inject(targetNode, rules);
            }
        } finally {
            // Unmarked whether injection succeeds or throws, so a failed transform does not block
            // later registrations.
            synchronized (LOCK) {
                TRANSFORMING_TARGETS.remove(targetClass);
            }
        }
    }

    /**
     * Runs the BEFORE rule with a null return value; an unknown id, a different hook or an
     * inactive rule makes the call do nothing.
     */
    static void invokeBefore(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.BEFORE);
        if (rule != null) {
            rule.invoke(receiver, arguments, null);
        }
    }

    /**
     * Reports the call as applied only when the invocation exists and was cancelled, carrying its
     * return value; every other case gives the shared not-applied result.
     */
    static KubeJsMixinRuntimeResult invokeCancellableBefore(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.BEFORE);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        if (invocation != null && invocation.isCancelled()) {
            return KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
        }
        return KubeJsMixinRuntimeResult.notApplied();
    }

    /**
     * Returns the invocation's current arguments, or the original array when no rule matches or
     * the invocation is null.
     */
    static Object[] invokeModifyArguments(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_ARGS);
        if (rule == null) {
            return arguments;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        return invocation == null ? arguments : invocation.currentArguments();
    }

    /**
     * Passes the method's return value to the AFTER rule; nothing comes back to the caller.
     */
    static void invokeAfter(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.AFTER);
        if (rule != null) {
            rule.invoke(receiver, arguments, returnValue);
        }
    }

    /**
     * Returns the invocation's return value, or returnValue unchanged when no rule applies or the
     * invocation is null.
     */
    static Object invokeModifyReturnValue(String ruleId, Object receiver, Object[] arguments, Object returnValue) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_RETURN_VALUE);
        if (rule == null) {
            return returnValue;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, returnValue);
        return invocation == null ? returnValue : invocation.getReturnValue();
    }

    /**
     * Unlike the cancellable case, any non-null invocation counts as applied, even if its return
     * value is null.
     */
    static KubeJsMixinRuntimeResult invokeReplace(String ruleId, Object receiver, Object[] arguments) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.REPLACE);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null);
        return invocation == null
                ? KubeJsMixinRuntimeResult.notApplied()
                : KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
    }

    /**
     * Also passes the receiver and arguments of the redirected instruction, with null for both the
     * return value and the value.
     */
    static KubeJsMixinRuntimeResult invokeRedirect(
            String ruleId,
            Object receiver,
            Object[] arguments,
            Object instructionReceiver,
            Object[] instructionArguments
    ) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.REDIRECT);
        if (rule == null) {
            return KubeJsMixinRuntimeResult.notApplied();
        }
        KubeJsMixinInvocation invocation = rule.invoke(
                receiver,
                arguments,
                null,
                instructionReceiver,
                instructionArguments,
                null
        );
        return invocation == null
                ? KubeJsMixinRuntimeResult.notApplied()
                : KubeJsMixinRuntimeResult.applied(invocation.getReturnValue());
    }

    /**
     * Passes the value with the instruction's receiver and arguments and returns the invocation's
     * value, or the original value when no rule applies.
     */
    static Object invokeModifyArg(
            String ruleId,
            Object receiver,
            Object[] arguments,
            Object instructionReceiver,
            Object[] instructionArguments,
            Object value
    ) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_ARG);
        if (rule == null) {
            return value;
        }
        KubeJsMixinInvocation invocation = rule.invoke(
                receiver,
                arguments,
                null,
                instructionReceiver,
                instructionArguments,
                value
        );
        return invocation == null ? value : invocation.getValue();
    }

    /**
     * Like invokeModifyArg but with no instruction receiver or arguments.
     */
    static Object invokeModifyVariable(String ruleId, Object receiver, Object[] arguments, Object value) {
        AbstractKubeJsMixinRule rule = findActiveRule(ruleId, KubeJsMixinHook.MODIFY_VARIABLE);
        if (rule == null) {
            return value;
        }
        KubeJsMixinInvocation invocation = rule.invoke(receiver, arguments, null, null, null, value);
        return invocation == null ? value : invocation.getValue();
    }

    /**
     * Returns the rule only if the id is known, its hook equals the expected one and it is active,
     * otherwise null; callers then run the rule outside the lock.
     */
    private static AbstractKubeJsMixinRule findActiveRule(String ruleId, KubeJsMixinHook hook) {
        synchronized (LOCK) {
            AbstractKubeJsMixinRule rule = RULES_BY_ID.get(ruleId);
            return rule != null && rule.hook() == hook && rule.isActive() ? rule : null;
        }
    }

    /**
     * Clears each rule and empties every map and set, then logs the count after releasing the lock
     * when at least one rule was removed; NEXT_ID is left as it is.
     */
    public static void clear() {
        int clearedRuleCount;
        synchronized (LOCK) {
            clearedRuleCount = RULES_BY_ID.size();
            RULES_BY_ID.values().forEach(AbstractKubeJsMixinRule::clear);
            RULES_BY_ID.clear();
            RULES_BY_TARGET.clear();
            TRANSFORMING_TARGETS.clear();
            REPORTED_TARGETS_WITHOUT_RULES.clear();
            reportedCacheRetention = false;
        }
        if (clearedRuleCount > 0) {
            KubeJS.LOGGER.info(
                    "Cleared {} KubeJS mixin rule(s) after an explicit registry reset; transformed classes remain unchanged.",
                    clearedRuleCount
            );
        }
    }

    /**
     * Rules are kept, not cleared; logs the retained count and targets once, and stays silent
     * while no rules exist.
     */
    public static void onKubeJsCacheClear() {
        int ruleCount;
        String targets;
        synchronized (LOCK) {
            if (RULES_BY_ID.isEmpty() || reportedCacheRetention) {
                return;
            }
            ruleCount = RULES_BY_ID.size();
            targets = targetSummary();
            reportedCacheRetention = true;
        }
        KubeJS.LOGGER.info(
                "KubeJS cleared general caches; retaining {} KubeJS mixin rule(s) for delayed class loads: {}. Restart the game to change these registrations.",
                ruleCount,
                targets
        );
    }

    /**
     * Must run under LOCK because it reads RULES_BY_ID and RULES_BY_TARGET.
     */
    private static void logRegistration(KubeJsMixinScriptRule rule) {
        KubeJS.LOGGER.info(
                "Registered KubeJS mixin rule {} for {}#{}{} ({}). {} rule(s) target: {}. Registrations remain active until the game restarts.",
                rule.id(),
                rule.targetClass(),
                rule.methodName(),
                rule.methodDescriptor(),
                rule.hook().displayName(),
                RULES_BY_ID.size(),
                targetSummary()
        );
    }

    private static String targetSummary() {
        return RULES_BY_TARGET.keySet().stream()
                .sorted()
                .reduce((left, right) -> left + ", " + right)
                .orElse("<none>");
    }
}
