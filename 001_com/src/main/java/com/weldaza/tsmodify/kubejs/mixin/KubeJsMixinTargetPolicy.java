/*
 * Rejects a bad mixin rule at registration time. Checks run in a fixed order: the target class
 * name, the hooked method's name and descriptor, the hook kind against its options, and then the
 * instruction target that hook kind needs. validate is the entry point, and validateTargetClass
 * can also be called alone. Every refusal is an IllegalArgumentException whose message reaches the
 * script. Descriptors are matched against a regular expression before ASM's Type parses them, so
 * malformed text fails with this class's own message.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import java.util.List;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;

/**
 * Checks a KubeJS mixin registration before it reaches the registry, so a bad rule fails in the script
 * instead of while its target class loads.
 */
final class KubeJsMixinTargetPolicy {
    // Classes the transformer itself, the loader or the script engine run on; changing them would re-enter the transformation.
    private static final List<String> PROTECTED_PACKAGES = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "cpw.mods.", "org.spongepowered.", "net.minecraftforge.fml.", "org.objectweb.asm.",
            "dev.latvian.mods.rhino.", "com.weldaza.tsmodify."
    );

    /**
     * One JVM field type: any number of leading '[', then either a primitive letter, or 'L' with
     * slash-separated segments free of ';', '.', '[' and '/' followed by ';'. 'V' is not included,
     * so void is accepted only as a method's return.
     */
    private static final String VALUE = "\\[*(?:[ZBCSIJFD]|L[^;.\\[/]+(?:/[^;.\\[/]+)*;)";
    private static final Pattern VALUE_DESCRIPTOR = Pattern.compile(VALUE);
    /**
     * A whole method descriptor is parenthesised value types, then V or one value type. '(II)I'
     * and '(Ljava/lang/String;)V' match, while '(II' does not.
     */
    private static final Pattern METHOD_DESCRIPTOR = Pattern.compile("\\((?:" + VALUE + ")*\\)(?:V|" + VALUE + ")");

    private KubeJsMixinTargetPolicy() {
    }

    static void validate(
            String targetClass,
            String methodName,
            String methodDescriptor,
            KubeJsMixinHook hook,
            boolean cancellable,
            KubeJsMixinInstructionTarget instructionTarget
    ) {
        validateTargetClass(targetClass);
        if (methodName == null || methodName.isBlank()) {
            throw new IllegalArgumentException("KubeJS mixin method name cannot be blank");
        }
        if (methodName.equals("<init>") || methodName.equals("<clinit>")) {
            throw new IllegalArgumentException("KubeJS mixin hooks do not support initializers: " + targetClass + '#' + methodName);
        }
        // Parsing here also validates the descriptor before any hook rule is checked. So a
        // malformed descriptor is reported first, even on a rule that breaks other rules too.
        Type returnType = methodType(methodDescriptor).getReturnType();
        if (cancellable && hook != KubeJsMixinHook.BEFORE) {
            throw new IllegalArgumentException("KubeJS cancellable hooks must use the before hook");
        }
        if (hook == KubeJsMixinHook.MODIFY_RETURN_VALUE && returnType.getSort() == Type.VOID) {
            throw new IllegalArgumentException("KubeJS modifyReturnValue needs a method that returns a value: "
                    + targetClass + '#' + methodName + methodDescriptor);
        }
        // Hooks without an instruction target end here, and passing one anyway is refused rather
        // than ignored.
        if (!hook.requiresInstructionTarget()) {
            if (instructionTarget != null) {
                throw new IllegalArgumentException("KubeJS " + hook.displayName() + " hooks do not take an instruction target");
            }
            return;
        }
        // Each remaining hook needs a target of one record type: modifyVariable a Variable, the
        // others an Invoke. A null target fails the instanceof test and is refused as well.
        if (hook == KubeJsMixinHook.MODIFY_VARIABLE) {
            if (!(instructionTarget instanceof KubeJsMixinInstructionTarget.Variable variable)) {
                throw new IllegalArgumentException("KubeJS modifyVariable needs a local variable target");
            }
            validateVariable(variable);
        } else {
            if (!(instructionTarget instanceof KubeJsMixinInstructionTarget.Invoke invoke)) {
                throw new IllegalArgumentException("KubeJS " + hook.displayName() + " needs a method invocation target");
            }
            validateInvoke(hook, invoke);
        }
    }

    static void validateTargetClass(String targetClass) {
        if (targetClass == null || targetClass.isBlank()) {
            throw new IllegalArgumentException("KubeJS mixin target class cannot be blank");
        }
        // The -1 limit keeps trailing empty parts, so 'a.b.' and 'a..b' produce an empty part and
        // are refused. '$' counts as an identifier character, so 'a.b.Outer$Inner' passes.
        for (String part : targetClass.split("\\.", -1)) {
            if (!isIdentifier(part)) {
                throw new IllegalArgumentException(
                        "KubeJS mixin target class must be a binary class name such as a.b.Outer$Inner: " + targetClass);
            }
        }
        // Each prefix ends in a dot, so 'java.lang.String' is refused while 'javafoo.X' is not.
        for (String protectedPackage : PROTECTED_PACKAGES) {
            if (targetClass.startsWith(protectedPackage)) {
                throw new IllegalArgumentException("KubeJS mixin cannot target " + targetClass
                        + ": classes in " + protectedPackage + "* run the loader, the script engine or TS Modify itself");
            }
        }
    }

    private static void validateInvoke(KubeJsMixinHook hook, KubeJsMixinInstructionTarget.Invoke invoke) {
        if (invoke.owner() == null || invoke.owner().isBlank() || invoke.methodName() == null || invoke.methodName().isBlank()) {
            throw new IllegalArgumentException("KubeJS " + hook.displayName() + " needs the invoked method's owner and name");
        }
        // Also rejects a malformed invoked descriptor, and keeps the argument count for the index
        // bound below.
        Type[] argumentTypes = methodType(invoke.methodDescriptor()).getArgumentTypes();
        if (invoke.ordinal() < 0) {
            throw new IllegalArgumentException("KubeJS " + hook.displayName() + " ordinal cannot be negative: " + invoke.ordinal());
        }
        // For Math.min '(II)I' the valid modifyArg range is 0..1, so index 2 is refused, and a
        // method with no arguments accepts no index. Every other invoke hook must carry -1,
        // meaning no argument is selected.
        if (hook == KubeJsMixinHook.MODIFY_ARG) {
            if (invoke.argumentIndex() < 0 || invoke.argumentIndex() >= argumentTypes.length) {
                throw new IllegalArgumentException("KubeJS modifyArg argument index " + invoke.argumentIndex()
                        + " is outside 0.." + (argumentTypes.length - 1) + " of " + invoke.methodDescriptor());
            }
        } else if (invoke.argumentIndex() != -1) {
            throw new IllegalArgumentException("KubeJS redirect does not select an argument");
        }
    }

    private static void validateVariable(KubeJsMixinInstructionTarget.Variable variable) {
        if (variable.localIndex() < 0) {
            throw new IllegalArgumentException("KubeJS modifyVariable local index cannot be negative: " + variable.localIndex());
        }
        if (variable.ordinal() < 0) {
            throw new IllegalArgumentException("KubeJS modifyVariable ordinal cannot be negative: " + variable.ordinal());
        }
        if (variable.access() == null) {
            throw new IllegalArgumentException("KubeJS modifyVariable access must be LOAD or STORE");
        }
        // The variable's type must be a single value descriptor such as 'J' or 'D'; 'V' and method
        // descriptors are refused.
        if (!isValueDescriptor(variable.descriptor())) {
            throw new IllegalArgumentException("KubeJS modifyVariable needs a value type descriptor such as I or Ljava/lang/String;, not "
                    + variable.descriptor());
        }
    }

    private static Type methodType(String descriptor) {
        if (descriptor == null || !METHOD_DESCRIPTOR.matcher(descriptor).matches()) {
            throw new IllegalArgumentException("Invalid KubeJS mixin method descriptor: " + descriptor);
        }
        return Type.getMethodType(descriptor);
    }

    private static boolean isValueDescriptor(String descriptor) {
        return descriptor != null && VALUE_DESCRIPTOR.matcher(descriptor).matches();
    }

    /**
     * Checks one dot-separated part with Java identifier rules. An empty part is refused before
     * charAt is reached.
     */
    private static boolean isIdentifier(String part) {
        if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
            return false;
        }
        for (int index = 1; index < part.length(); index++) {
            if (!Character.isJavaIdentifierPart(part.charAt(index))) {
                return false;
            }
        }
        return true;
    }
}
