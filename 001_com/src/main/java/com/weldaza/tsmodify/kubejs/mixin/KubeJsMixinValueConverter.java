/*
 * Turns a value returned from a script into the Java object that the injected bytecode casts or
 * unboxes for a given ASM Type. coerce first strips Rhino wrappers and maps undefined to null. It
 * then sends reference and array types to toReference and primitive types to toPrimitive.
 * toReference also sends boxed targets through toPrimitive, so Integer and int follow the same
 * rules.
 */
package com.weldaza.tsmodify.kubejs.mixin;

import dev.latvian.mods.rhino.Undefined;
import dev.latvian.mods.rhino.Wrapper;

import org.objectweb.asm.Type;

/**
 * Converts script values to what the injected bytecode casts or unboxes them to: the exact wrapper of a primitive
 * type (never null), or a value assignable to a reference type (null allowed).
 */
final class KubeJsMixinValueConverter {
    private KubeJsMixinValueConverter() {
    }

    static Object coerce(Object value, Type type) {
        Object unwrapped = unwrap(value);
        if (Undefined.isUndefined(unwrapped)) {
            unwrapped = null;
        }
        // Only value sorts are handled; void and method types fall to the default branch and are
        // refused.
        return switch (type.getSort()) {
            case Type.OBJECT, Type.ARRAY -> toReference(unwrapped, type);
            case Type.BOOLEAN, Type.CHAR, Type.BYTE, Type.SHORT, Type.INT, Type.LONG, Type.FLOAT, Type.DOUBLE -> {
                // Null cannot be unboxed, so a primitive slot refuses null or undefined, while
                // reference types accept it.
                if (unwrapped == null) {
                    throw new IllegalArgumentException("KubeJS mixin cannot use null as " + type.getClassName());
                }
                yield toPrimitive(unwrapped, type, value);
            }
            default -> throw new IllegalArgumentException("KubeJS mixin cannot convert a value to " + type.getDescriptor());
        };
    }

    private static Object toReference(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> target = loadClass(type);
        // A value already of the target class or a subclass is returned as it is. A CharSequence
        // becomes a String only when String itself is wanted.
        if (target.isInstance(value)) {
            return value;
        }
        if (target == String.class && value instanceof CharSequence text) {
            return text.toString();
        }
        Type primitive = primitiveOf(target);
        if (primitive != null) {
            return toPrimitive(value, primitive, value);
        }
        throw cannotConvert(value, type);
    }

    private static Object toPrimitive(Object value, Type type, Object original) {
        // Booleans and chars are never taken from numbers. Only a Boolean becomes a boolean, and
        // only a Character or one-character text becomes a char, so 65 or 'ab' is refused.
        if (type.getSort() == Type.BOOLEAN) {
            if (value instanceof Boolean) {
                return value;
            }
            throw cannotConvert(original, type);
        }
        if (type.getSort() == Type.CHAR) {
            if (value instanceof Character) {
                return value;
            }
            if (value instanceof CharSequence text && text.length() == 1) {
                return text.charAt(0);
            }
            throw cannotConvert(original, type);
        }
        if (!(value instanceof Number number)) {
            throw cannotConvert(original, type);
        }
        if (type.getSort() == Type.FLOAT) {
            return number.floatValue();
        }
        if (type.getSort() == Type.DOUBLE) {
            return number.doubleValue();
        }
        // An integral target needs a whole number: 2.5 gives exact 2.5 and integral 2, which
        // differ, so it is refused, while 2.0 passes as 2. Long is exempt because its double can
        // be inexact. 9007199254740993 as a double is 9007199254740992.0, so this test would
        // otherwise refuse it.
        double exact = number.doubleValue();
        long integral = number.longValue();
        if (!(number instanceof Long) && exact != integral) {
            throw cannotConvert(original, type);
        }
        // The value must also fit its type: 300.0 passes as a whole number but lies outside the
        // byte range -128..127. long needs no range check.
        return switch (type.getSort()) {
            case Type.BYTE -> (byte) inRange(integral, Byte.MIN_VALUE, Byte.MAX_VALUE, original, type);
            case Type.SHORT -> (short) inRange(integral, Short.MIN_VALUE, Short.MAX_VALUE, original, type);
            case Type.INT -> (int) inRange(integral, Integer.MIN_VALUE, Integer.MAX_VALUE, original, type);
            default -> integral;
        };
    }

    private static long inRange(long value, long min, long max, Object original, Type type) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(
                    "KubeJS mixin value " + original + " is outside the " + type.getClassName() + " range " + min + ".." + max);
        }
        return value;
    }

    private static Type primitiveOf(Class<?> boxed) {
        if (boxed == Boolean.class) return Type.BOOLEAN_TYPE;
        if (boxed == Character.class) return Type.CHAR_TYPE;
        if (boxed == Byte.class) return Type.BYTE_TYPE;
        if (boxed == Short.class) return Type.SHORT_TYPE;
        if (boxed == Integer.class) return Type.INT_TYPE;
        if (boxed == Long.class) return Type.LONG_TYPE;
        if (boxed == Float.class) return Type.FLOAT_TYPE;
        if (boxed == Double.class) return Type.DOUBLE_TYPE;
        return null;
    }

    private static Class<?> loadClass(Type type) {
        // Arrays load by their dotted descriptor, such as '[Ljava.lang.String;', which is the form
        // Class.forName takes for arrays. Loading with false does not run static initializers.
        String name = type.getSort() == Type.ARRAY ? type.getDescriptor().replace('/', '.') : type.getClassName();
        // The context loader resolves game classes where the scripts run; this class's own loader
        // is used only when none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, false, loader != null ? loader : KubeJsMixinValueConverter.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalArgumentException("KubeJS mixin cannot find the type " + type.getClassName(), exception);
        }
    }

    private static Object unwrap(Object value) {
        Object current = value;
        while (current instanceof Wrapper wrapper) {
            Object unwrapped = wrapper.unwrap();
            // Stops when a wrapper unwraps to itself, which would otherwise loop forever.
            if (unwrapped == current) {
                break;
            }
            current = unwrapped;
        }
        return current;
    }

    private static IllegalArgumentException cannotConvert(Object value, Type type) {
        return new IllegalArgumentException("KubeJS mixin cannot convert " + value + " ("
                + (value == null ? "null" : value.getClass().getName()) + ") to " + type.getClassName());
    }
}
