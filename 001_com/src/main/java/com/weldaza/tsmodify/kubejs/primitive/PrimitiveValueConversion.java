/*
 * Converts script values, which may be Rhino Wrapper objects, into Java BigInteger, double,
 * boolean or char, and throws IllegalArgumentException for anything that does not fit. Each
 * converter first calls unwrap and treats null, Scriptable.NOT_FOUND and undefined as missing,
 * then branches on the runtime type. toBoolean and toChar reuse toBigInteger and parseInteger for
 * their numeric forms. Every error is built by invalid, which names the target type, the expected
 * form and a short description of the value the caller passed in.
 */
package com.weldaza.tsmodify.kubejs.primitive;

import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.Undefined;
import dev.latvian.mods.rhino.Wrapper;

import java.math.BigDecimal;
import java.math.BigInteger;

final class PrimitiveValueConversion {
    private PrimitiveValueConversion() {
    }

    /**
     * Follows Wrapper.unwrap through at most 32 layers and stops early when a wrapper returns
     * itself, so a self-referencing or cyclic chain cannot loop forever. A value that is not a
     * Wrapper is returned unchanged.
     */
    static Object unwrap(Object value) {
        var current = value;
        for (var i = 0; i < 32 && current instanceof Wrapper wrapper; i++) {
            var unwrapped = wrapper.unwrap();
            if (unwrapped == current) {
                break;
            }
            current = unwrapped;
        }
        return current;
    }

    static boolean isMissing(Object value) {
        return value == null || value == Scriptable.NOT_FOUND || Undefined.isUndefined(value);
    }

    /**
     * Accepts integral numbers of any boxed or arbitrary-precision type, characters and integer
     * strings, and rejects any value with a fractional part instead of rounding it.
     */
    static BigInteger toBigInteger(Object value, String typeName) {
        var unwrapped = unwrap(value);
        if (isMissing(unwrapped)) {
            throw invalid(typeName, value, "a finite integral number or an integer string");
        }
        if (unwrapped instanceof BigInteger integer) {
            return integer;
        } else if (unwrapped instanceof BigDecimal decimal) {
            return exactInteger(decimal, typeName, value);
        } else if (unwrapped instanceof Byte || unwrapped instanceof Short
                || unwrapped instanceof Integer || unwrapped instanceof Long) {
            // These four types fit in a long, so widening through longValue is exact.
            return BigInteger.valueOf(((Number) unwrapped).longValue());
        } else if (unwrapped instanceof Float || unwrapped instanceof Double) {
            var number = ((Number) unwrapped).doubleValue();
            if (!Double.isFinite(number)) {
                throw invalid(typeName, value, "a finite integral number");
            }
            try {
                // BigDecimal.valueOf goes through Double.toString, so 3.0 becomes "3.0" and then
                // 3, and 1e20 becomes 100000000000000000000. A value such as 2.5 makes
                // toBigIntegerExact throw, which is reported as a non-integral number.
                return BigDecimal.valueOf(number).toBigIntegerExact();
            } catch (ArithmeticException exception) {
                throw invalid(typeName, value, "an integral number", exception);
            }
        } else if (unwrapped instanceof Character character) {
            // A Character becomes its UTF-16 code unit, so 'A' gives 65.
            return BigInteger.valueOf(character);
        } else if (unwrapped instanceof Number number) {
            try {
                // Any other Number subclass is read through its toString text, which must parse as
                // a decimal with no fractional part.
                return new BigDecimal(number.toString()).toBigIntegerExact();
            } catch (NumberFormatException | ArithmeticException exception) {
                throw invalid(typeName, value, "an integral number", exception);
            }
        } else if (unwrapped instanceof CharSequence sequence) {
            return parseInteger(sequence.toString(), typeName, value);
        }

        throw invalid(typeName, value, "a finite integral number or an integer string");
    }

    /**
     * Strings are trimmed and handed to Double.parseDouble, so forms such as "1e3" are accepted.
     * Unlike toBigInteger, this method does not reject non-finite results.
     */
    static double toDouble(Object value, String typeName) {
        var unwrapped = unwrap(value);
        if (isMissing(unwrapped)) {
            throw invalid(typeName, value, "a number");
        }
        if (unwrapped instanceof Number number) {
            return number.doubleValue();
        }
        if (unwrapped instanceof Character character) {
            return character;
        }
        if (unwrapped instanceof CharSequence sequence) {
            var text = sequence.toString().trim();
            if (text.isEmpty()) {
                throw invalid(typeName, value, "a number");
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException exception) {
                throw invalid(typeName, value, "a number", exception);
            }
        }

        throw invalid(typeName, value, "a number");
    }

    /**
     * Strings match "true" or "false" ignoring case, or exactly "0" or "1" after trimming. Numbers
     * go through toBigInteger, so 1.0 gives true and 0.0 gives false, while 2 or 0.5 fall through
     * to the final error.
     */
    static boolean toBoolean(Object value, String typeName) {
        var unwrapped = unwrap(value);
        if (isMissing(unwrapped)) {
            throw invalid(typeName, value, "true, false, 0, or 1");
        }
        if (unwrapped instanceof Boolean bool) {
            return bool;
        }
        if (unwrapped instanceof CharSequence sequence) {
            var text = sequence.toString().trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
            if (text.equals("0")) {
                return false;
            }
            if (text.equals("1")) {
                return true;
            }
            throw invalid(typeName, value, "true or false");
        }
        if (unwrapped instanceof Number) {
            try {
                // A failed integral conversion is caught here so the caller sees the boolean
                // message rather than the integer one.
                var numeric = toBigInteger(unwrapped, typeName);
                if (BigInteger.ZERO.equals(numeric)) {
                    return false;
                }
                if (BigInteger.ONE.equals(numeric)) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // Fall through to the typed boolean error for invalid numeric encodings.
            }
        }

        throw invalid(typeName, value, "true, false, 0, or 1");
    }

    /**
     * A one-character string is returned as that character, so "7" yields '7' and not code unit 7.
     * Longer strings are parsed as integers, so "65" or "0x41" yield 'A'. Numbers are
     * range-checked by checkedChar.
     */
    static char toChar(Object value, String typeName) {
        var unwrapped = unwrap(value);
        if (isMissing(unwrapped)) {
            throw invalid(typeName, value, "a single UTF-16 character or a code unit number");
        }
        if (unwrapped instanceof Character character) {
            return character;
        }
        if (unwrapped instanceof CharSequence sequence) {
            var text = sequence.toString();
            if (text.length() == 1) {
                return text.charAt(0);
            }
            try {
                return checkedChar(parseInteger(text, typeName, value), typeName, value);
            } catch (IllegalArgumentException exception) {
                throw invalid(typeName, value, "a single UTF-16 character or a code unit number", exception);
            }
        }

        return checkedChar(toBigInteger(unwrapped, typeName), typeName, value);
    }

    static IllegalArgumentException invalid(String typeName, Object value, String expected) {
        return invalid(typeName, value, expected, null);
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalid(...). An
     * example message is "int value must be a number, but was java.lang.String (abc)".
     */
    static IllegalArgumentException invalid(String typeName, Object value, String expected, Throwable cause) {
        var message = typeName + " value must be " + expected + ", but was " + describe(value);
        return cause == null ? new IllegalArgumentException(message) : new IllegalArgumentException(message, cause);
    }

    private static BigInteger exactInteger(BigDecimal decimal, String typeName, Object original) {
        try {
            return decimal.toBigIntegerExact();
        } catch (ArithmeticException exception) {
            throw invalid(typeName, original, "an integral number", exception);
        }
    }

    /**
     * The string is trimmed and may start with one sign and then a 0x, 0b or 0o prefix, in either
     * case, that sets the radix. The decimal path parses the whole trimmed text, sign included,
     * through BigDecimal, so "1e3" and "10.0" are accepted and "1.5" is rejected. Prefixed forms
     * apply the sign by multiplication, so "-0x1F" gives -1 × 31 = -31.
     */
    private static BigInteger parseInteger(String raw, String typeName, Object original) {
        var text = raw.trim();
        if (text.isEmpty()) {
            throw invalid(typeName, original, "an integer string");
        }

        int radix = 10;
        int sign = 1;
        int offset = 0;
        if (text.charAt(0) == '+' || text.charAt(0) == '-') {
            sign = text.charAt(0) == '-' ? -1 : 1;
            offset = 1;
        }
        // A lone "+" or "-" has no digits left.
        if (offset == text.length()) {
            throw invalid(typeName, original, "an integer string");
        }

        var digits = text.substring(offset);
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            radix = 16;
            digits = digits.substring(2);
        } else if (digits.startsWith("0b") || digits.startsWith("0B")) {
            radix = 2;
            digits = digits.substring(2);
        } else if (digits.startsWith("0o") || digits.startsWith("0O")) {
            radix = 8;
            digits = digits.substring(2);
        }

        // Catches a bare prefix such as "0x" or "-0b".
        if (digits.isEmpty()) {
            throw invalid(typeName, original, "an integer string");
        }

        try {
            if (radix == 10) {
                return new BigDecimal(text).toBigIntegerExact();
            }
            return BigInteger.valueOf(sign).multiply(new BigInteger(digits, radix));
        } catch (NumberFormatException | ArithmeticException exception) {
            throw invalid(typeName, original, "an integer string", exception);
        }
    }

    /**
     * Allows 0 through 65535 inclusive, the full range of a UTF-16 code unit, before narrowing to
     * char.
     */
    private static char checkedChar(BigInteger value, String typeName, Object original) {
        if (value.compareTo(BigInteger.ZERO) < 0 || value.compareTo(BigInteger.valueOf(Character.MAX_VALUE)) > 0) {
            throw invalid(typeName, original, "a code unit between 0 and 65535");
        }
        return (char) value.intValue();
    }

    /**
     * Produces the class name plus the value's text. A toString that throws is shown as
     * "<unprintable>", and text longer than 120 characters is cut to 117 characters plus "...", so
     * the text never exceeds 120 characters.
     */
    private static String describe(Object value) {
        var unwrapped = unwrap(value);
        if (isMissing(unwrapped)) {
            return "null or undefined";
        }

        String text;
        try {
            text = String.valueOf(unwrapped);
        } catch (RuntimeException ignored) {
            text = "<unprintable>";
        }
        if (text.length() > 120) {
            text = text.substring(0, 117) + "...";
        }
        return unwrapped.getClass().getName() + " (" + text + ")";
    }
}
