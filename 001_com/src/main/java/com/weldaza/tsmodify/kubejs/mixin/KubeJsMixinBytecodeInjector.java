/*
 * Rewrites an ASM ClassNode so that chosen methods call static hooks on KubeJsMixinRuntime at
 * several points: at method entry, before each normal return, around one selected method call, or
 * at one selected local-variable load or store. inject groups the active rules by method name and
 * descriptor, validates each target method, and hands each group to injectMethod. injectMethod
 * drops rules already present, resolves every instruction target, rewrites those instructions,
 * then prepends entry hooks and wraps the returns. Every injected call passes the rule id, the
 * receiver or null, and the method's arguments boxed into an Object[]. Hooks that may end the
 * method early return a KubeJsMixinRuntimeResult, which is read through isApplied and getValue.
 * New locals come from allocateLocal, which grows maxLocals, so every step shares that one
 * counter.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Holds only static helpers. Implementing Opcodes lets bytecode constants be written unqualified.
 * Every rejected rule or target is reported as a KubeJsMixinTransformationException.
 */
final class KubeJsMixinBytecodeInjector implements Opcodes {
    /**
     * Internal (slash-separated) name of the class whose static hook methods all injected code
     * calls.
     */
    private static final String RUNTIME_OWNER = "com/weldaza/tsmodify/kubejs/mixin/KubeJsMixinRuntime";
    private static final String RUNTIME_RESULT_OWNER = "com/weldaza/tsmodify/kubejs/mixin/KubeJsMixinRuntimeResult";
    /**
     * Field-descriptor form of the result type, used as the return part of the cancellable
     * descriptors below.
     */
    private static final String RUNTIME_RESULT_DESCRIPTOR = "L" + RUNTIME_RESULT_OWNER + ";";
    /**
     * Every hook descriptor starts with (String rule id, Object receiver, Object[] method
     * arguments). This plain before hook returns nothing, so it cannot stop the method.
     */
    private static final String BEFORE_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
    /**
     * Same parameters as before, but the returned result object lets the hook end the method
     * early.
     */
    private static final String CANCELLABLE_BEFORE_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)" + RUNTIME_RESULT_DESCRIPTOR;
    /**
     * The returned array replaces the method's parameters; appendStoreMethodArguments writes each
     * entry back into its slot.
     */
    private static final String MODIFY_ARGUMENTS_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)[Ljava/lang/Object;";
    /**
     * The fourth parameter is the boxed return value, or null when the method is void.
     */
    private static final String AFTER_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)V";
    private static final String MODIFY_RETURN_VALUE_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String REPLACE_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)" + RUNTIME_RESULT_DESCRIPTOR;
    /**
     * After the method context it adds the called method's receiver (null for a static call) and
     * that call's arguments, boxed into a second Object[].
     */
    private static final String REDIRECT_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;)" + RUNTIME_RESULT_DESCRIPTOR;
    /**
     * After the redirect-style parameters it adds the current boxed value of the one targeted
     * argument; the returned Object replaces that argument.
     */
    private static final String MODIFY_ARG_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
    /**
     * The fourth parameter is the boxed value being loaded from or stored to the local.
     */
    private static final String MODIFY_VARIABLE_DESCRIPTOR = "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

    private KubeJsMixinBytecodeInjector() {
    }

    /**
     * Throws when a grouped method is missing or unsupported. When run again on a class already
     * transformed, it adds nothing for rules whose id is already present, because injectMethod
     * skips them.
     */
    static void inject(ClassNode targetClass, List<? extends AbstractKubeJsMixinRule> rules) {
        Map<MethodKey, List<AbstractKubeJsMixinRule>> rulesByMethod = new LinkedHashMap<>();
        for (AbstractKubeJsMixinRule rule : rules) {
            // Inactive rules are dropped before grouping, so a method whose rules are all inactive
            // is never looked up or validated.
            if (!rule.isActive()) {
                continue;
            }

            // LinkedHashMap keeps methods in first-seen order and each list in the input order of
            // the rules, which fixes the order in which hooks are emitted and run.
            rulesByMethod
                .computeIfAbsent(new MethodKey(rule.methodName(), rule.methodDescriptor()), ignored -> new ArrayList<>())
                .add(rule);
        }

        for (Map.Entry<MethodKey, List<AbstractKubeJsMixinRule>> entry : rulesByMethod.entrySet()) {
            // The key holds both name and full descriptor, so overloads of one name form separate
            // groups.
            MethodNode method = findMethod(targetClass, entry.getKey());
            if (method == null) {
                throw new KubeJsMixinTransformationException(
                    "KubeJS mixin could not find " + targetClass.name.replace('/', '.') + '#'
                        + entry.getKey().name + entry.getKey().descriptor
                );
            }

            // Validation happens before any change to this method, so a rejected method is left
            // untouched.
            validateMethod(targetClass, method);
            injectMethod(method, entry.getValue());
        }
    }

    /**
     * Linear scan that returns the first method matching both name and descriptor, or null when
     * none does.
     */
    private static MethodNode findMethod(ClassNode targetClass, MethodKey key) {
        for (MethodNode method : targetClass.methods) {
            if (method.name.equals(key.name) && method.desc.equals(key.descriptor)) {
                return method;
            }
        }

        return null;
    }

    private static void validateMethod(ClassNode targetClass, MethodNode method) {
        // Constructors and static initializers are rejected outright, whatever hooks the rules ask
        // for.
        if (method.name.equals("<init>") || method.name.equals("<clinit>")) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin hooks do not support initializers: "
                    + targetClass.name.replace('/', '.') + '#' + method.name
            );
        }

        // An abstract or native method has no body to insert into. A method with an empty
        // instruction list is treated the same way.
        if ((method.access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || method.instructions == null || method.instructions.size() == 0) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin requires a concrete method body: "
                    + targetClass.name.replace('/', '.') + '#' + method.name + method.desc
            );
        }
    }

    private static void injectMethod(MethodNode method, List<AbstractKubeJsMixinRule> rules) {
        List<AbstractKubeJsMixinRule> freshRules = new ArrayList<>();
        for (AbstractKubeJsMixinRule rule : rules) {
            // A rule whose id already appears as a constant in the body is skipped, so repeating
            // the transformation does not insert a second copy of its hook.
            if (!containsRuleMarker(method, rule.id())) {
                freshRules.add(rule);
            }
        }
        // Every rule for this method is already injected, so the body stays as it is.
        if (freshRules.isEmpty()) {
            return;
        }

        // All targets are resolved before any is rewritten, and before entry and return hooks
        // exist. Ordinals are therefore counted against the body as it stood on entry. Otherwise
        // the loads, stores and calls inserted for one rule, including the parameter loads of
        // appendArguments, could shift another rule's match.
        Map<AbstractInsnNode, List<AbstractKubeJsMixinRule>> instructionPlans = resolveInstructionPlans(method, freshRules);
        applyInstructionPlans(method, instructionPlans);

        List<AbstractKubeJsMixinRule> entryRules = new ArrayList<>();
        List<AbstractKubeJsMixinRule> returnRules = new ArrayList<>();
        // Instruction hooks fall into neither list; they were already applied above.
        for (AbstractKubeJsMixinRule rule : freshRules) {
            if (rule.hook().isMethodEntryHook()) {
                entryRules.add(rule);
            } else if (rule.hook().isMethodReturnHook()) {
                returnRules.add(rule);
            }
        }

        // Only the entry rules are counted, and a method may carry at most one REPLACE.
        long replacementCount = entryRules.stream()
            .filter(candidate -> candidate.hook() == KubeJsMixinHook.REPLACE)
            .count();
        if (replacementCount > 1) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin allows only one replace rule for " + method.name + method.desc
            );
        }

        // Entry hooks go in first because appendReturnHooks scans for return opcodes afterwards.
        // The early returns added by replace or a cancellable before are then found too, so after
        // and modifyReturnValue hooks also run on those paths.
        if (!entryRules.isEmpty()) {
            appendEntryHooks(method, entryRules);
        }
        if (!returnRules.isEmpty()) {
            appendReturnHooks(method, returnRules);
        }
    }

    // Injected hooks push the rule id as an LDC constant, so its presence marks an already injected rule.
    private static boolean containsRuleMarker(MethodNode method, String ruleId) {
        // Matches only string constants equal to the id. The scan covers the whole body once per
        // rule.
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof LdcInsnNode constant && ruleId.equals(constant.cst)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each selected instruction to every rule that targets it. Two rules that pick the same
     * node share one list, which lets the apply step check that they are compatible.
     * Non-instruction hooks are skipped, and a target that is not found throws from
     * findInstruction.
     */
    private static Map<AbstractInsnNode, List<AbstractKubeJsMixinRule>> resolveInstructionPlans(
        MethodNode method,
        List<AbstractKubeJsMixinRule> rules
    ) {
        Map<AbstractInsnNode, List<AbstractKubeJsMixinRule>> plans = new LinkedHashMap<>();
        for (AbstractKubeJsMixinRule rule : rules) {
            if (!rule.hook().isInstructionHook()) {
                continue;
            }

            AbstractInsnNode instruction = findInstruction(method, rule.instructionTarget());
            plans.computeIfAbsent(instruction, ignored -> new ArrayList<>()).add(rule);
        }
        return plans;
    }

    private static AbstractInsnNode findInstruction(MethodNode method, KubeJsMixinInstructionTarget target) {
        List<AbstractInsnNode> matches = new ArrayList<>();
        if (target instanceof KubeJsMixinInstructionTarget.Invoke invoke) {
            // toArray gives the instructions in program order, so an ordinal counts matches from
            // the top of the body.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode methodInstruction
                    && methodInstruction.owner.equals(invoke.owner())
                    && methodInstruction.name.equals(invoke.methodName())
                    && methodInstruction.desc.equals(invoke.methodDescriptor())) {
                    matches.add(instruction);
                }
            }
            return selectInstruction(target.describe(), invoke.ordinal(), matches);
        }

        if (target instanceof KubeJsMixinInstructionTarget.Variable variable) {
            Type variableType = variable.type();
            // Type.getOpcode turns ILOAD or ISTORE into the variant for the target type. A long
            // target gives LLOAD or LSTORE, and an object gives ALOAD or ASTORE, so an int load of
            // slot 3 never matches an ALOAD of slot 3.
            int expectedOpcode = variableType.getOpcode(
                variable.access() == KubeJsMixinInstructionTarget.VariableAccess.LOAD ? ILOAD : ISTORE
            );
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof VarInsnNode variableInstruction
                    && variableInstruction.var == variable.localIndex()
                    && variableInstruction.getOpcode() == expectedOpcode) {
                    matches.add(instruction);
                }
            }
            return selectInstruction(target.describe(), variable.ordinal(), matches);
        }

        // Only Invoke and Variable targets are handled; any other kind ends the transformation.
        throw new KubeJsMixinTransformationException("KubeJS mixin has an unsupported instruction target");
    }

    /**
     * The ordinal is zero-based. With two matches, ordinal 1 picks the second, and ordinal 2
     * throws with a message reporting "found 2".
     */
    private static AbstractInsnNode selectInstruction(String targetDescription, int ordinal, List<AbstractInsnNode> matches) {
        if (ordinal >= matches.size()) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin could not find " + targetDescription + "; found " + matches.size()
                    + " matching instructions"
            );
        }
        return matches.get(ordinal);
    }

    /**
     * The node type picks the handler. The two find branches only ever return MethodInsnNode or
     * VarInsnNode matches.
     */
    private static void applyInstructionPlans(
        MethodNode method,
        Map<AbstractInsnNode, List<AbstractKubeJsMixinRule>> plans
    ) {
        for (Map.Entry<AbstractInsnNode, List<AbstractKubeJsMixinRule>> entry : plans.entrySet()) {
            AbstractInsnNode instruction = entry.getKey();
            List<AbstractKubeJsMixinRule> rules = entry.getValue();

            if (instruction instanceof MethodInsnNode methodInstruction) {
                applyInvocationPlan(method, methodInstruction, rules);
            } else if (instruction instanceof VarInsnNode variableInstruction) {
                applyVariablePlan(method, variableInstruction, rules);
            } else {
                throw new KubeJsMixinTransformationException("KubeJS mixin selected a non-injectable instruction");
            }
        }
    }

    /**
     * A call site carries either one redirect alone or one or more modifyArg rules, never a mix.
     */
    private static void applyInvocationPlan(
        MethodNode method,
        MethodInsnNode instruction,
        List<AbstractKubeJsMixinRule> rules
    ) {
        List<AbstractKubeJsMixinRule> redirectRules = rules.stream()
            .filter(candidate -> candidate.hook() == KubeJsMixinHook.REDIRECT)
            .toList();
        if (redirectRules.size() > 1) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin allows only one redirect rule for " + instruction.owner.replace('/', '.')
                    + '#' + instruction.name + instruction.desc
            );
        }
        // For example, a redirect plus one modifyArg on the same call gives a list of size 2 and
        // throws.
        if (!redirectRules.isEmpty() && rules.size() != 1) {
            throw new KubeJsMixinTransformationException(
                "KubeJS redirect cannot share an invocation instruction with modifyArg rules: "
                    + instruction.owner.replace('/', '.') + '#' + instruction.name + instruction.desc
            );
        }

        if (!redirectRules.isEmpty()) {
            appendRedirect(method, instruction, redirectRules.get(0));
            return;
        }

        // Without a redirect, every rule left must be MODIFY_ARG; any other hook kind at a call
        // site throws.
        for (AbstractKubeJsMixinRule rule : rules) {
            if (rule.hook() != KubeJsMixinHook.MODIFY_ARG) {
                throw new KubeJsMixinTransformationException(
                    "KubeJS mixin invocation plan contains an invalid " + rule.hook().displayName() + " rule"
                );
            }
        }
        appendModifyArgsAtInvocation(method, instruction, rules);
    }

    /**
     * Every rule at one variable instruction is chained through a single temporary of one type, so
     * all of them must agree on descriptor and on load or store.
     */
    private static void applyVariablePlan(
        MethodNode method,
        VarInsnNode instruction,
        List<AbstractKubeJsMixinRule> rules
    ) {
        KubeJsMixinInstructionTarget.Variable firstTarget = requireVariableTarget(rules.get(0));
        for (AbstractKubeJsMixinRule rule : rules) {
            KubeJsMixinInstructionTarget.Variable target = requireVariableTarget(rule);
            if (!target.descriptor().equals(firstTarget.descriptor()) || target.access() != firstTarget.access()) {
                throw new KubeJsMixinTransformationException(
                    "KubeJS modifyVariable rules at one instruction must use the same descriptor and access"
                );
            }
        }

        // In an instance method, slot 0 holds the receiver, and rewriting it is refused.
        if ((method.access & ACC_STATIC) == 0 && instruction.var == 0) {
            throw new KubeJsMixinTransformationException(
                "KubeJS modifyVariable cannot change the target method receiver in "
                    + method.name + method.desc
            );
        }

        appendModifyVariable(method, instruction, firstTarget, rules);
    }

    /**
     * Checks both the hook kind and the target kind, and returns the target already narrowed to
     * Variable.
     */
    private static KubeJsMixinInstructionTarget.Variable requireVariableTarget(AbstractKubeJsMixinRule rule) {
        if (rule.hook() != KubeJsMixinHook.MODIFY_VARIABLE
            || !(rule.instructionTarget() instanceof KubeJsMixinInstructionTarget.Variable target)) {
            throw new KubeJsMixinTransformationException(
                "KubeJS mixin local-variable plan contains an invalid " + rule.hook().displayName() + " rule"
            );
        }
        return target;
    }

    /**
     * Builds the hooks into a separate list and inserts it once at the very start, so they run in
     * rule order before the original first instruction. A cancellable before or a replace that
     * applies returns before any later entry hook runs.
     */
    private static void appendEntryHooks(MethodNode method, List<AbstractKubeJsMixinRule> rules) {
        InsnList instructions = new InsnList();
        for (AbstractKubeJsMixinRule rule : rules) {
            switch (rule.hook()) {
                case BEFORE -> appendBeforeHook(instructions, method, rule);
                case MODIFY_ARGS -> appendModifyArguments(instructions, method, rule);
                case REPLACE -> appendReplace(instructions, method, rule);
                default -> throw new KubeJsMixinTransformationException(
                    "KubeJS mixin method-entry plan contains an invalid " + rule.hook().displayName() + " rule"
                );
            }
        }
        method.instructions.insert(instructions);
    }

    private static void appendBeforeHook(InsnList instructions, MethodNode method, AbstractKubeJsMixinRule rule) {
        instructions.add(new LdcInsnNode(rule.id()));
        appendReceiver(instructions, method);
        appendArguments(instructions, method);
        // A non-cancellable before leaves nothing on the stack, so the original body continues
        // unconditionally.
        if (!rule.cancellable()) {
            instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                RUNTIME_OWNER,
                "before",
                BEFORE_DESCRIPTOR,
                false
            ));
            return;
        }

        // The cancellable path keeps the result in a fresh local so appendBranchOnResult can read
        // it twice.
        int resultLocal = allocateLocal(method, Type.getObjectType(RUNTIME_RESULT_OWNER));
        LabelNode continueTarget = new LabelNode();
        instructions.add(new MethodInsnNode(
            INVOKESTATIC,
            RUNTIME_OWNER,
            "cancellableBefore",
            CANCELLABLE_BEFORE_DESCRIPTOR,
            false
        ));
        instructions.add(new VarInsnNode(ASTORE, resultLocal));
        appendBranchOnResult(instructions, method, resultLocal, continueTarget);
        instructions.add(continueTarget);
    }

    private static void appendModifyArguments(InsnList instructions, MethodNode method, AbstractKubeJsMixinRule rule) {
        // The array returned by the hook is held in a fresh local, then unboxed entry by entry
        // into the parameter slots, so the rest of the body sees the replaced values.
        int argumentsLocal = allocateLocal(method, Type.getType("[Ljava/lang/Object;"));
        instructions.add(new LdcInsnNode(rule.id()));
        appendReceiver(instructions, method);
        appendArguments(instructions, method);
        instructions.add(new MethodInsnNode(
            INVOKESTATIC,
            RUNTIME_OWNER,
            "modifyArguments",
            MODIFY_ARGUMENTS_DESCRIPTOR,
            false
        ));
        instructions.add(new VarInsnNode(ASTORE, argumentsLocal));
        appendStoreMethodArguments(instructions, method, argumentsLocal);
    }

    /**
     * Same shape as a cancellable before, but calls replace; when applied, its value becomes the
     * method's result.
     */
    private static void appendReplace(InsnList instructions, MethodNode method, AbstractKubeJsMixinRule rule) {
        int resultLocal = allocateLocal(method, Type.getObjectType(RUNTIME_RESULT_OWNER));
        LabelNode continueTarget = new LabelNode();
        instructions.add(new LdcInsnNode(rule.id()));
        appendReceiver(instructions, method);
        appendArguments(instructions, method);
        instructions.add(new MethodInsnNode(
            INVOKESTATIC,
            RUNTIME_OWNER,
            "replace",
            REPLACE_DESCRIPTOR,
            false
        ));
        instructions.add(new VarInsnNode(ASTORE, resultLocal));
        appendBranchOnResult(instructions, method, resultLocal, continueTarget);
        instructions.add(continueTarget);
    }

    /**
     * Jumps to continueTarget, which the caller places right after this code, when isApplied is
     * false. Otherwise it returns getValue unboxed to the method's return type. For an int method
     * that is getValue, CHECKCAST Integer, intValue, IRETURN; a void method gets a bare RETURN.
     */
    private static void appendBranchOnResult(
        InsnList instructions,
        MethodNode method,
        int resultLocal,
        LabelNode continueTarget
    ) {
        instructions.add(new VarInsnNode(ALOAD, resultLocal));
        instructions.add(new MethodInsnNode(
            INVOKEVIRTUAL,
            RUNTIME_RESULT_OWNER,
            "isApplied",
            "()Z",
            false
        ));
        // IFEQ branches when isApplied returned false, which is pushed as 0.
        instructions.add(new JumpInsnNode(IFEQ, continueTarget));

        Type returnType = Type.getReturnType(method.desc);
        if (returnType.getSort() != Type.VOID) {
            instructions.add(new VarInsnNode(ALOAD, resultLocal));
            instructions.add(new MethodInsnNode(
                INVOKEVIRTUAL,
                RUNTIME_RESULT_OWNER,
                "getValue",
                "()Ljava/lang/Object;",
                false
            ));
            appendUnbox(instructions, returnType);
        }
        // getOpcode(IRETURN) yields IRETURN, LRETURN, FRETURN, DRETURN or ARETURN to match the
        // return type.
        instructions.add(new InsnNode(returnType.getSort() == Type.VOID ? RETURN : returnType.getOpcode(IRETURN)));
    }

    /**
     * Wraps every normal return in the method with the same sequence of after and
     * modifyReturnValue calls.
     */
    private static void appendReturnHooks(MethodNode method, List<AbstractKubeJsMixinRule> returnRules) {
        Type returnType = Type.getReturnType(method.desc);
        int returnOpcode = returnType.getSort() == Type.VOID ? RETURN : returnType.getOpcode(IRETURN);
        List<AbstractInsnNode> returnInstructions = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            // Only the opcode matching this method's return type is collected; exits through a
            // thrown exception get no hook.
            if (instruction.getOpcode() == returnOpcode) {
                returnInstructions.add(instruction);
            }
        }
        if (returnInstructions.isEmpty()) {
            throw new KubeJsMixinTransformationException(
                "KubeJS return hook could not find a normal return instruction in "
                    + method.name + method.desc
            );
        }

        // One local serves every return site, since each site stores into it and reloads it before
        // returning. -1 marks a void method, which has no value to keep.
        int returnLocal = returnType.getSort() == Type.VOID ? -1 : allocateLocal(method, returnType);
        for (AbstractInsnNode returnInstruction : returnInstructions) {
            InsnList instructions = new InsnList();
            if (returnLocal >= 0) {
                // Pops the value that was about to be returned into the local.
                instructions.add(new VarInsnNode(returnType.getOpcode(ISTORE), returnLocal));
            }

            for (AbstractKubeJsMixinRule rule : returnRules) {
                instructions.add(new LdcInsnNode(rule.id()));
                appendReceiver(instructions, method);
                appendArguments(instructions, method);
                // Each rule receives the current value, so a modifyReturnValue result is seen by
                // later rules in the list.
                if (returnLocal >= 0) {
                    instructions.add(new VarInsnNode(returnType.getOpcode(ILOAD), returnLocal));
                    appendBox(instructions, returnType);
                } else {
                    instructions.add(new InsnNode(ACONST_NULL));
                }

                if (rule.hook() == KubeJsMixinHook.AFTER) {
                    instructions.add(new MethodInsnNode(
                        INVOKESTATIC,
                        RUNTIME_OWNER,
                        "after",
                        AFTER_DESCRIPTOR,
                        false
                    ));
                } else if (rule.hook() == KubeJsMixinHook.MODIFY_RETURN_VALUE) {
                    instructions.add(new MethodInsnNode(
                        INVOKESTATIC,
                        RUNTIME_OWNER,
                        "modifyReturnValue",
                        MODIFY_RETURN_VALUE_DESCRIPTOR,
                        false
                    ));
                    // For a void method, appendUnbox throws on the VOID sort, so a
                    // modifyReturnValue rule cannot be injected into a void method.
                    appendUnbox(instructions, returnType);
                    instructions.add(new VarInsnNode(returnType.getOpcode(ISTORE), returnLocal));
                } else {
                    throw new KubeJsMixinTransformationException(
                        "KubeJS return plan contains an invalid " + rule.hook().displayName() + " rule"
                    );
                }
            }

            // Puts the final value back on the stack, so the original return instruction returns
            // it.
            if (returnLocal >= 0) {
                instructions.add(new VarInsnNode(returnType.getOpcode(ILOAD), returnLocal));
            }
            method.instructions.insertBefore(returnInstruction, instructions);
        }
    }

    /**
     * Replaces one call with a runtime decision. The call's operands are popped into locals and
     * offered to redirect. When it applies, its value stands in for the call's result; otherwise
     * the operands are reloaded and the original call runs.
     */
    private static void appendRedirect(
        MethodNode method,
        MethodInsnNode instruction,
        AbstractKubeJsMixinRule rule
    ) {
        InvocationOperands operands = captureInvocationOperands(method, instruction);
        Type returnType = Type.getReturnType(instruction.desc);
        int resultLocal = allocateLocal(method, Type.getObjectType(RUNTIME_RESULT_OWNER));
        LabelNode invokeOriginal = new LabelNode();
        LabelNode afterInvocation = new LabelNode();
        InsnList instructions = new InsnList();

        // The operand stack holds the receiver and then the arguments, with the last argument on
        // top, so appendStoreInvocationOperands pops them in reverse.
        appendStoreInvocationOperands(instructions, instruction, operands);
        instructions.add(new LdcInsnNode(rule.id()));
        appendReceiver(instructions, method);
        appendArguments(instructions, method);
        appendInvocationReceiver(instructions, instruction, operands);
        appendInvocationArguments(instructions, operands);
        instructions.add(new MethodInsnNode(
            INVOKESTATIC,
            RUNTIME_OWNER,
            "redirect",
            REDIRECT_DESCRIPTOR,
            false
        ));
        instructions.add(new VarInsnNode(ASTORE, resultLocal));

        instructions.add(new VarInsnNode(ALOAD, resultLocal));
        instructions.add(new MethodInsnNode(
            INVOKEVIRTUAL,
            RUNTIME_RESULT_OWNER,
            "isApplied",
            "()Z",
            false
        ));
        // When not applied, control falls to invokeOriginal, which rebuilds the operand stack for
        // the untouched original call.
        instructions.add(new JumpInsnNode(IFEQ, invokeOriginal));
        // When applied, the replacement is pushed as the call's own return type, so the stack
        // matches what the call would have left. A void call pushes nothing.
        if (returnType.getSort() != Type.VOID) {
            instructions.add(new VarInsnNode(ALOAD, resultLocal));
            instructions.add(new MethodInsnNode(
                INVOKEVIRTUAL,
                RUNTIME_RESULT_OWNER,
                "getValue",
                "()Ljava/lang/Object;",
                false
            ));
            appendUnbox(instructions, returnType);
        }
        // Skips the original call completely.
        instructions.add(new JumpInsnNode(GOTO, afterInvocation));

        instructions.add(invokeOriginal);
        appendLoadInvocationOperands(instructions, instruction, operands);
        method.instructions.insertBefore(instruction, instructions);

        InsnList continuation = new InsnList();
        continuation.add(afterInvocation);
        // afterInvocation sits right after the original call, so both paths meet there with the
        // same stack shape.
        method.instructions.insert(instruction, continuation);
    }

    /**
     * Runs each modifyArg rule in order against the stored operands, then reloads them so the
     * original call runs with the rewritten arguments.
     */
    private static void appendModifyArgsAtInvocation(
        MethodNode method,
        MethodInsnNode instruction,
        List<AbstractKubeJsMixinRule> rules
    ) {
        InvocationOperands operands = captureInvocationOperands(method, instruction);
        InsnList instructions = new InsnList();
        appendStoreInvocationOperands(instructions, instruction, operands);

        for (AbstractKubeJsMixinRule rule : rules) {
            KubeJsMixinInstructionTarget.Invoke target =
                (KubeJsMixinInstructionTarget.Invoke) rule.instructionTarget();
            // Zero-based index into the called method's descriptor; the receiver is not counted.
            int argumentIndex = target.argumentIndex();
            Type argumentType = operands.argumentTypes[argumentIndex];

            instructions.add(new LdcInsnNode(rule.id()));
            appendReceiver(instructions, method);
            appendArguments(instructions, method);
            appendInvocationReceiver(instructions, instruction, operands);
            appendInvocationArguments(instructions, operands);
            // Passes the current value of the targeted argument, so a later rule on the same
            // argument sees the earlier rewrite.
            instructions.add(new VarInsnNode(
                argumentType.getOpcode(ILOAD),
                operands.argumentLocals[argumentIndex]
            ));
            appendBox(instructions, argumentType);
            instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                RUNTIME_OWNER,
                "modifyArg",
                MODIFY_ARG_DESCRIPTOR,
                false
            ));
            appendUnbox(instructions, argumentType);
            // Writes the hook's unboxed result back, where the next rule and the final reload pick
            // it up.
            instructions.add(new VarInsnNode(
                argumentType.getOpcode(ISTORE),
                operands.argumentLocals[argumentIndex]
            ));
        }

        appendLoadInvocationOperands(instructions, instruction, operands);
        method.instructions.insertBefore(instruction, instructions);
    }

    /**
     * Passes the value moving between stack and local through every rule in turn, using a
     * temporary of the target's type.
     */
    private static void appendModifyVariable(
        MethodNode method,
        VarInsnNode instruction,
        KubeJsMixinInstructionTarget.Variable target,
        List<AbstractKubeJsMixinRule> rules
    ) {
        Type valueType = target.type();
        int temporaryLocal = allocateLocal(method, valueType);

        InsnList instructions = new InsnList();
        // Takes the value off the stack into the temporary; the trailing load puts the final value
        // back.
        instructions.add(new VarInsnNode(valueType.getOpcode(ISTORE), temporaryLocal));
        for (AbstractKubeJsMixinRule rule : rules) {
            instructions.add(new LdcInsnNode(rule.id()));
            appendReceiver(instructions, method);
            appendArguments(instructions, method);
            instructions.add(new VarInsnNode(valueType.getOpcode(ILOAD), temporaryLocal));
            appendBox(instructions, valueType);
            instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                RUNTIME_OWNER,
                "modifyVariable",
                MODIFY_VARIABLE_DESCRIPTOR,
                false
            ));
            appendUnbox(instructions, valueType);
            instructions.add(new VarInsnNode(valueType.getOpcode(ISTORE), temporaryLocal));
        }
        instructions.add(new VarInsnNode(valueType.getOpcode(ILOAD), temporaryLocal));

        // For STORE, the code sits before the store, so the rewritten value is what lands in the
        // local. For LOAD, it sits after the load, so only the pushed copy changes and the local
        // keeps its old value.
        if (target.access() == KubeJsMixinInstructionTarget.VariableAccess.STORE) {
            method.instructions.insertBefore(instruction, instructions);
        } else {
            method.instructions.insert(instruction, instructions);
        }
    }

    /**
     * Reserves one fresh local per argument, sized to its type, plus one for the receiver unless
     * the call is static. For example, an instance call (JLjava/lang/String;)V with maxLocals 4
     * puts the long at 4–5, the String at 6 and the receiver at 7.
     */
    private static InvocationOperands captureInvocationOperands(MethodNode method, MethodInsnNode instruction) {
        Type[] argumentTypes = Type.getArgumentTypes(instruction.desc);
        int[] argumentLocals = new int[argumentTypes.length];
        for (int index = 0; index < argumentTypes.length; index++) {
            argumentLocals[index] = allocateLocal(method, argumentTypes[index]);
        }
        int receiverLocal = instruction.getOpcode() == INVOKESTATIC
            ? -1
            : allocateLocal(method, Type.getObjectType(instruction.owner));
        return new InvocationOperands(argumentTypes, argumentLocals, receiverLocal);
    }

    private static void appendStoreInvocationOperands(
        InsnList instructions,
        MethodInsnNode instruction,
        InvocationOperands operands
    ) {
        // Arguments are popped last-first because the last argument is on top of the stack.
        for (int index = operands.argumentTypes.length - 1; index >= 0; index--) {
            Type argumentType = operands.argumentTypes[index];
            instructions.add(new VarInsnNode(
                argumentType.getOpcode(ISTORE),
                operands.argumentLocals[index]
            ));
        }
        // The receiver lies beneath all arguments, so it is stored last.
        if (instruction.getOpcode() != INVOKESTATIC) {
            instructions.add(new VarInsnNode(ASTORE, operands.receiverLocal));
        }
    }

    /**
     * Mirror of appendStoreInvocationOperands: receiver first, then arguments in order, which
     * rebuilds the original stack exactly.
     */
    private static void appendLoadInvocationOperands(
        InsnList instructions,
        MethodInsnNode instruction,
        InvocationOperands operands
    ) {
        if (instruction.getOpcode() != INVOKESTATIC) {
            instructions.add(new VarInsnNode(ALOAD, operands.receiverLocal));
        }
        for (int index = 0; index < operands.argumentTypes.length; index++) {
            Type argumentType = operands.argumentTypes[index];
            instructions.add(new VarInsnNode(
                argumentType.getOpcode(ILOAD),
                operands.argumentLocals[index]
            ));
        }
    }

    /**
     * Supplies the called method's receiver to the hook, or null for a static call.
     */
    private static void appendInvocationReceiver(
        InsnList instructions,
        MethodInsnNode instruction,
        InvocationOperands operands
    ) {
        if (instruction.getOpcode() == INVOKESTATIC) {
            instructions.add(new InsnNode(ACONST_NULL));
        } else {
            instructions.add(new VarInsnNode(ALOAD, operands.receiverLocal));
        }
    }

    /**
     * Builds a fresh Object[] from the call's current argument values, boxing any primitives.
     */
    private static void appendInvocationArguments(InsnList instructions, InvocationOperands operands) {
        pushInt(instructions, operands.argumentTypes.length);
        instructions.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
        for (int index = 0; index < operands.argumentTypes.length; index++) {
            Type argumentType = operands.argumentTypes[index];
            instructions.add(new InsnNode(DUP));
            pushInt(instructions, index);
            instructions.add(new VarInsnNode(argumentType.getOpcode(ILOAD), operands.argumentLocals[index]));
            appendBox(instructions, argumentType);
            instructions.add(new InsnNode(AASTORE));
        }
    }

    /**
     * Supplies the hooked method's own receiver from slot 0, or null for a static method.
     */
    private static void appendReceiver(InsnList instructions, MethodNode method) {
        if ((method.access & ACC_STATIC) == 0) {
            instructions.add(new VarInsnNode(ALOAD, 0));
        } else {
            instructions.add(new InsnNode(ACONST_NULL));
        }
    }

    /**
     * Boxes a snapshot of the method's parameters into a new array. Slots start at 1 for instance
     * methods, and long or double take two slots. For an instance method (JI)V, the long is read
     * from slot 1 and the int from slot 3.
     */
    private static void appendArguments(InsnList instructions, MethodNode method) {
        Type[] argumentTypes = Type.getArgumentTypes(method.desc);
        pushInt(instructions, argumentTypes.length);
        instructions.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));

        int local = (method.access & ACC_STATIC) == 0 ? 1 : 0;
        for (int index = 0; index < argumentTypes.length; index++) {
            Type argumentType = argumentTypes[index];
            instructions.add(new InsnNode(DUP));
            pushInt(instructions, index);
            instructions.add(new VarInsnNode(argumentType.getOpcode(ILOAD), local));
            appendBox(instructions, argumentType);
            instructions.add(new InsnNode(AASTORE));
            local += argumentType.getSize();
        }
    }

    /**
     * Reads each array entry back, unboxes it and stores it into the matching parameter slot,
     * using the same slot arithmetic as appendArguments. An entry of the wrong type fails the
     * CHECKCAST with a ClassCastException at run time.
     */
    private static void appendStoreMethodArguments(InsnList instructions, MethodNode method, int argumentsLocal) {
        Type[] argumentTypes = Type.getArgumentTypes(method.desc);
        int local = (method.access & ACC_STATIC) == 0 ? 1 : 0;
        for (int index = 0; index < argumentTypes.length; index++) {
            Type argumentType = argumentTypes[index];
            instructions.add(new VarInsnNode(ALOAD, argumentsLocal));
            pushInt(instructions, index);
            instructions.add(new InsnNode(AALOAD));
            appendUnbox(instructions, argumentType);
            instructions.add(new VarInsnNode(argumentType.getOpcode(ISTORE), local));
            local += argumentType.getSize();
        }
    }

    /**
     * Returns the next slot at maxLocals and grows it by the type's size. With maxLocals 5, a long
     * returns 5 and leaves 7, while an object returns 5 and leaves 6. Slots are never reused, so
     * every call gets a distinct one.
     */
    private static int allocateLocal(MethodNode method, Type type) {
        int local = method.maxLocals;
        method.maxLocals += type.getSize();
        return local;
    }

    /**
     * Primitives are boxed through their wrapper's valueOf. Object and array values already are
     * references and pass through unchanged.
     */
    private static void appendBox(InsnList instructions, Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Boolean",
                "valueOf",
                "(Z)Ljava/lang/Boolean;",
                false
            ));
            case Type.BYTE -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Byte",
                "valueOf",
                "(B)Ljava/lang/Byte;",
                false
            ));
            case Type.CHAR -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Character",
                "valueOf",
                "(C)Ljava/lang/Character;",
                false
            ));
            case Type.SHORT -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Short",
                "valueOf",
                "(S)Ljava/lang/Short;",
                false
            ));
            case Type.INT -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Integer",
                "valueOf",
                "(I)Ljava/lang/Integer;",
                false
            ));
            case Type.FLOAT -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Float",
                "valueOf",
                "(F)Ljava/lang/Float;",
                false
            ));
            case Type.LONG -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Long",
                "valueOf",
                "(J)Ljava/lang/Long;",
                false
            ));
            case Type.DOUBLE -> instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                "java/lang/Double",
                "valueOf",
                "(D)Ljava/lang/Double;",
                false
            ));
            default -> {
            }
        }
    }

    /**
     * Primitives are cast to their wrapper, then unwrapped; objects and arrays get only a
     * CHECKCAST. Any other sort, such as VOID, throws at transformation time.
     */
    private static void appendUnbox(InsnList instructions, Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN -> appendPrimitiveUnbox(instructions, "java/lang/Boolean", "booleanValue", "()Z");
            case Type.BYTE -> appendPrimitiveUnbox(instructions, "java/lang/Byte", "byteValue", "()B");
            case Type.CHAR -> appendPrimitiveUnbox(instructions, "java/lang/Character", "charValue", "()C");
            case Type.SHORT -> appendPrimitiveUnbox(instructions, "java/lang/Short", "shortValue", "()S");
            case Type.INT -> appendPrimitiveUnbox(instructions, "java/lang/Integer", "intValue", "()I");
            case Type.FLOAT -> appendPrimitiveUnbox(instructions, "java/lang/Float", "floatValue", "()F");
            case Type.LONG -> appendPrimitiveUnbox(instructions, "java/lang/Long", "longValue", "()J");
            case Type.DOUBLE -> appendPrimitiveUnbox(instructions, "java/lang/Double", "doubleValue", "()D");
            case Type.OBJECT, Type.ARRAY -> instructions.add(new TypeInsnNode(CHECKCAST, type.getInternalName()));
            default -> throw new KubeJsMixinTransformationException("KubeJS mixin cannot unbox " + type.getDescriptor());
        }
    }

    /**
     * The CHECKCAST lets the verifier accept the plain Object returned by the runtime before the
     * wrapper method is called on it.
     */
    private static void appendPrimitiveUnbox(InsnList instructions, String owner, String methodName, String descriptor) {
        instructions.add(new TypeInsnNode(CHECKCAST, owner));
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL, owner, methodName, descriptor, false));
    }

    /**
     * Picks the shortest encoding. -1 to 5 use ICONST_M1 to ICONST_5, computed as an offset from
     * ICONST_0. 100 uses BIPUSH, 1000 uses SIPUSH, and 40000 falls through to LDC.
     */
    private static void pushInt(InsnList instructions, int value) {
        if (value >= -1 && value <= 5) {
            instructions.add(new InsnNode(ICONST_0 + value));
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            instructions.add(new IntInsnNode(BIPUSH, value));
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            instructions.add(new IntInsnNode(SIPUSH, value));
        } else {
            instructions.add(new LdcInsnNode(value));
        }
    }

    /**
     * Record equality compares both name and descriptor, which is what lets it serve as the
     * grouping key in inject.
     */
    private record MethodKey(String name, String descriptor) {
    }

    /**
     * The two arrays are parallel, indexed by argument position. receiverLocal is -1 for a static
     * call.
     */
    private record InvocationOperands(Type[] argumentTypes, int[] argumentLocals, int receiverLocal) {
    }
}
