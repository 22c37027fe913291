/*
 * Rewrites each TypeScript `enum` declaration, with optional `export` and `const`, into `var Name
 * = Object.freeze({ ... });`. transformEnums scans the masked copy of the source at statement
 * boundaries, finds the name and the braced body, and replaces the whole span in a builder.
 * buildEnumObject turns the body into `name: value` pairs, numbering members that have no
 * initializer and inlining earlier members that later values refer to.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TypeScriptEnumTransformer {
    private TypeScriptEnumTransformer() {
    }

    public static String transformEnums(String source) {
        StringBuilder out = new StringBuilder(source);
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        // Net change in length of out against source, so that source offsets map into out;
        // replacing a 20-character enum with 35 characters adds 15.
        int delta = 0;

        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, i)) {
                continue;
            }

            int start = TypeScriptSourceScanner.skipWhitespace(mask, i);
            int cursor = start;
            if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "export")) {
                cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "export".length());
            }
            // `const` is consumed only when `enum` follows, so a plain `const x = 1` leaves cursor
            // on `const` and fails the enum check below.
            if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "const")) {
                int afterConst = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "const".length());
                if (TypeScriptSourceScanner.matchesKeyword(mask, afterConst, "enum")) {
                    cursor = afterConst;
                }
            }
            if (!TypeScriptSourceScanner.matchesKeyword(mask, cursor, "enum")) {
                continue;
            }

            int nameStart = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "enum".length());
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            if (nameEnd <= nameStart) {
                continue;
            }
            int brace = TypeScriptSourceScanner.skipWhitespace(mask, nameEnd);
            if (brace >= mask.length || mask[brace] != '{') {
                continue;
            }
            int endBrace = TypeScriptSourceScanner.findMatching(mask, brace, '{', '}');
            if (endBrace < 0) {
                continue;
            }
            // A trailing semicolon is taken into the span because the replacement ends with its
            // own.
            int end = endBrace + 1;
            int next = TypeScriptSourceScanner.skipWhitespace(mask, end);
            if (next < mask.length && mask[next] == ';') {
                end = next + 1;
            }

            String enumName = source.substring(nameStart, nameEnd);
            String body = source.substring(brace + 1, endBrace);
            String replacement = buildEnumObject(enumName, body);
            // The span starts before any `export` or `const`, so those keywords are dropped along
            // with the enum.
            out.replace(start + delta, end + delta, replacement);
            delta += replacement.length() - (end - start);
            // The loop's increment then resumes scanning right after the replaced declaration.
            i = end - 1;
        }

        return out.toString();
    }

    private static String buildEnumObject(String enumName, String body) {
        List<String> entries = TypeScriptSourceScanner.splitTopLevel(body, ',');
        List<String> assignments = new ArrayList<>();
        Map<String, String> members = new HashMap<>();
        int nextNumeric = 0;
        for (String entry : entries) {
            String trimmed = TypeScriptSourceScanner.stripLineComments(entry).trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int eq = TypeScriptSourceScanner.findTopLevel(trimmed, '=');
            String rawName = eq < 0 ? trimmed : trimmed.substring(0, eq).trim();
            // Without an initializer the running counter is used; otherwise earlier member names
            // in the value are inlined. For `A = 1, B, C = B * 2` this gives `A: 1`, `B: 2`, `C:
            // (2) * 2`.
            String value = eq < 0 ? Integer.toString(nextNumeric) : inlineEarlierMembers(trimmed.substring(eq + 1).trim(), members);
            String property = enumPropertyName(rawName);
            assignments.add(property + ": " + value);
            // Keyed by the raw name as written, so a later entry with the same name overwrites the
            // earlier value.
            members.put(rawName, value);

            // A non-integer value such as `(2) * 2` still advances the counter by one, from 3 to 4
            // in the example above.
            Integer numeric = parseIntegerLiteral(value);
            if (numeric != null) {
                nextNumeric = numeric + 1;
            } else {
                nextNumeric++;
            }
        }
        return "var " + enumName + " = Object.freeze({ " + String.join(", ", assignments) + " });";
    }

    /**
     * Copies the value character by character and replaces each identifier that matches an earlier
     * member with that member's value in parentheses, so `B = 1 + 1, C = B * 2` gives `(1 + 1) *
     * 2` and keeps precedence. An identifier directly after `.`, `_`, `$`, a letter or a digit is
     * copied unchanged, so `X.B` keeps `B`.
     */
    private static String inlineEarlierMembers(String value, Map<String, String> members) {
        char[] mask = TypeScriptSourceScanner.maskCode(value);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < mask.length) {
            int end = TypeScriptSourceScanner.readIdentifier(mask, i);
            if (end <= i) {
                sb.append(value.charAt(i));
                i++;
                continue;
            }
            String word = value.substring(i, end);
            char prev = i > 0 ? mask[i - 1] : ' ';
            boolean standalone = prev != '.' && prev != '_' && prev != '$' && !Character.isLetterOrDigit(prev);
            sb.append(standalone && members.containsKey(word) ? "(" + members.get(word) + ")" : word);
            i = end;
        }
        return sb.toString();
    }

    private static String enumPropertyName(String rawName) {
        String name = rawName.trim();
        if ((name.startsWith("'") && name.endsWith("'")) || (name.startsWith("\"") && name.endsWith("\""))) {
            return name;
        }
        return name;
    }

    /**
     * Underscores are removed first, so "1_000" gives 1000 and "0xFF" gives 255; any value
     * Integer.parseInt rejects, such as a string literal, gives null.
     */
    private static Integer parseIntegerLiteral(String value) {
        String trimmed = value.trim().replace("_", "");
        try {
            if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
                return Integer.parseInt(trimmed.substring(2), 16);
            }
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
