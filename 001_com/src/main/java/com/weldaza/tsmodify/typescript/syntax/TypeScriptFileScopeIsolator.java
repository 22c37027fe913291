/*
 * Gives each non-exported top-level `var`, `let`, `const`, `function` and `class` name of one file
 * a prefixed identifier built from a hash of the file name, then rewrites every reference to those
 * names. isolate first collects the names by tracking bracket depth over the masked source, then
 * walks the masked text from the end toward the start, replacing references in a builder. Offsets
 * in the mask stay valid for the builder because every edit lands after all offsets still to be
 * visited. A file with nothing to rename is returned as is.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TypeScriptFileScopeIsolator {
    /**
     * Logs under a fixed logger name rather than the class name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private TypeScriptFileScopeIsolator() {
    }

    public static String isolate(String fileName, String source) {
        List<IdentifierRename> renames = collectTopLevelRenames(fileName, source);
        if (renames.isEmpty()) {
            return source;
        }

        StringBuilder out = new StringBuilder(source);
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        rewriteIdentifierReferences(out, mask, renames);
        LOGGER.info("Transpiled KubeJS TypeScript file '{}' with {} isolated top-level name(s)", fileName, renames.size());
        return out.toString();
    }

    /**
     * Only positions where all three bracket depths are zero are checked for declaration keywords.
     * A closing bracket lowers its depth only when it is positive, so a stray closer cannot make
     * the depth negative.
     */
    private static List<IdentifierRename> collectTopLevelRenames(String fileName, String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        List<IdentifierRename> renames = new ArrayList<>();

        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        for (int i = 0; i < mask.length; i++) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
                continue;
            }
            if (c == ')' && depthParen > 0) {
                depthParen--;
                continue;
            }
            if (c == '[') {
                depthBracket++;
                continue;
            }
            if (c == ']' && depthBracket > 0) {
                depthBracket--;
                continue;
            }
            if (c == '{') {
                depthBrace++;
                continue;
            }
            if (c == '}' && depthBrace > 0) {
                depthBrace--;
                continue;
            }
            if (depthParen != 0 || depthBracket != 0 || depthBrace != 0) {
                continue;
            }

            if (TypeScriptSourceScanner.matchesKeyword(mask, i, "var")
                    || TypeScriptSourceScanner.matchesKeyword(mask, i, "let")
                    || TypeScriptSourceScanner.matchesKeyword(mask, i, "const")) {
                if (hasExportModifier(mask, i)) {
                    continue;
                }
                // Returns the index of the declarator boundary; the loop's increment then moves
                // past it.
                i = collectVariableRenames(fileName, mask, renames, i);
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, i, "function")) {
                if (!hasExportModifier(mask, i)) {
                    int nameStart = TypeScriptSourceScanner.skipWhitespace(mask, i + "function".length());
                    int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
                    addRename(fileName, renames, mask, nameStart, nameEnd);
                }
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, i, "class")) {
                if (!hasExportModifier(mask, i)) {
                    int nameStart = TypeScriptSourceScanner.skipWhitespace(mask, i + "class".length());
                    int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
                    addRename(fileName, renames, mask, nameStart, nameEnd);
                }
            }
        }
        return renames;
    }

    /**
     * Walks back to the start of the statement and requires `export`, optionally followed by
     * `default` and then `async`, to lead directly to the keyword, so `export default async
     * function f` counts as exported.
     */
    private static boolean hasExportModifier(char[] mask, int declarationKeywordStart) {
        int statementStart = TypeScriptSourceScanner.skipWhitespace(mask,
                TypeScriptSourceScanner.previousStatementBoundary(mask, declarationKeywordStart));
        if (!TypeScriptSourceScanner.matchesKeyword(mask, statementStart, "export")) {
            return false;
        }

        int cursor = TypeScriptSourceScanner.skipWhitespace(mask, statementStart + "export".length());
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "default")) {
            cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "default".length());
        }
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "async")) {
            cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "async".length());
        }
        return cursor == declarationKeywordStart;
    }

    /**
     * Reads one name per declarator, with declarators separated by top-level commas; for `let a =
     * f(1, 2), b;` it records `a` and `b`. Where readIdentifier finds no name at the cursor,
     * nothing is recorded for that declarator.
     */
    private static int collectVariableRenames(String fileName, char[] mask, List<IdentifierRename> renames, int keywordStart) {
        int cursor = keywordStart;
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "const")) {
            cursor += "const".length();
        } else if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "let")) {
            cursor += "let".length();
        } else {
            cursor += "var".length();
        }

        for (; cursor < mask.length; cursor++) {
            cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor);
            int nameStart = cursor;
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            if (nameEnd > nameStart) {
                addRename(fileName, renames, mask, nameStart, nameEnd);
                cursor = nameEnd;
            }

            cursor = findVariableDeclaratorBoundary(mask, cursor);
            // Stops at a semicolon, a newline or the end of input; on a comma the loop's increment
            // steps past it to the next declarator.
            if (cursor >= mask.length || mask[cursor] != ',') {
                return cursor;
            }
        }
        return cursor;
    }

    /**
     * Returns the first top-level comma, semicolon or newline from start, ignoring those inside
     * parentheses, brackets or braces, or mask.length when there is none.
     */
    private static int findVariableDeclaratorBoundary(char[] mask, int start) {
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        for (int i = start; i < mask.length; i++) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
                continue;
            }
            if (c == ')' && depthParen > 0) {
                depthParen--;
                continue;
            }
            if (c == '[') {
                depthBracket++;
                continue;
            }
            if (c == ']' && depthBracket > 0) {
                depthBracket--;
                continue;
            }
            if (c == '{') {
                depthBrace++;
                continue;
            }
            if (c == '}' && depthBrace > 0) {
                depthBrace--;
                continue;
            }
            if (depthParen == 0 && depthBracket == 0 && depthBrace == 0 && (c == ',' || c == ';' || c == '\n')) {
                return i;
            }
        }
        return mask.length;
    }

    /**
     * The first occurrence of a name wins; later declarations with the same name reuse its rename.
     */
    private static void addRename(String fileName, List<IdentifierRename> renames, char[] mask, int nameStart, int nameEnd) {
        if (nameEnd <= nameStart) {
            return;
        }
        String name = new String(mask, nameStart, nameEnd - nameStart);
        for (IdentifierRename rename : renames) {
            if (rename.original.equals(name)) {
                return;
            }
        }
        renames.add(new IdentifierRename(name, uniqueFileIdentifier(fileName, name)));
    }

    /**
     * The prefix depends only on the file name, so for a name `count` every reference in one file
     * gets the same `__tsmodify_<hash>_count`, with the file name's hash written in unsigned base
     * 36.
     */
    private static String uniqueFileIdentifier(String fileName, String name) {
        return "__tsmodify_" + Integer.toUnsignedString(fileName.hashCode(), 36) + "_" + name;
    }

    private static void rewriteIdentifierReferences(StringBuilder out, char[] mask, List<IdentifierRename> renames) {
        // Walk backwards so replacements don't shift the offsets still to be visited.
        for (int i = mask.length - 1; i >= 0; i--) {
            if (!TypeScriptSourceScanner.isIdentifierStart(mask[i])) {
                continue;
            }
            // Only the first character of an identifier starts a match, so the tail of a longer
            // name is never read as a name on its own.
            if (i > 0 && TypeScriptSourceScanner.isIdentifierPart(mask[i - 1])) {
                continue;
            }

            int end = TypeScriptSourceScanner.readIdentifier(mask, i);
            if (end <= i) {
                continue;
            }

            String identifier = new String(mask, i, end - i);
            IdentifierRename rename = findRename(renames, identifier);
            if (rename != null && shouldRewriteIdentifier(mask, i, end)) {
                // A shorthand property `{ count }` becomes `{ count: <renamed> }` so the object
                // key keeps its original name.
                String replacement = isShorthandProperty(out, mask, i, end)
                        ? identifier + ": " + rename.replacement
                        : rename.replacement;
                out.replace(i, end, replacement);
            }
            i--;
        }
    }

    private static IdentifierRename findRename(List<IdentifierRename> renames, String identifier) {
        for (IdentifierRename rename : renames) {
            if (rename.original.equals(identifier)) {
                return rename;
            }
        }
        return null;
    }

    /**
     * A name after a dot is a member access and is kept. A name followed by a colon is an object
     * key when it comes after `{` or `,` and is kept; otherwise it is rewritten, as in `a ? x :
     * y`. With nothing before it, a name followed by a colon is also kept.
     */
    private static boolean shouldRewriteIdentifier(char[] mask, int start, int end) {
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
        if (prev >= 0 && mask[prev] == '.') {
            return false;
        }

        int next = TypeScriptSourceScanner.nextNonWhitespace(mask, end);
        if (next < mask.length && mask[next] == ':') {
            int before = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
            return before >= 0 && mask[before] != '{' && mask[before] != ',';
        }
        return true;
    }

    /**
     * The neighbors must be `{` or `,` before and `,` or `}` after, and the nearest unclosed
     * opener before the name must be a brace. So `[a, b]` and a template substitution `${x}` are
     * not treated as shorthand. The builder is read at i - 1 because every edit so far lies after
     * start, so earlier characters still match the original text.
     */
    private static boolean isShorthandProperty(CharSequence source, char[] mask, int start, int end) {
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
        int next = TypeScriptSourceScanner.nextNonWhitespace(mask, end);
        if (prev < 0 || (mask[prev] != '{' && mask[prev] != ',')
                || next >= mask.length || (mask[next] != ',' && mask[next] != '}')) {
            return false;
        }
        int depth = 0;
        for (int i = start - 1; i >= 0; i--) {
            char c = mask[i];
            if (c == ')' || c == ']' || c == '}') {
                depth++;
            } else if (c == '(' || c == '[' || c == '{') {
                if (depth == 0) {
                    return c == '{' && (i == 0 || source.charAt(i - 1) != '$');
                }
                depth--;
            }
        }
        return false;
    }

    /**
     * Pairs a declared top-level name with the prefixed identifier that replaces it.
     */
    private static final class IdentifierRename {
        private final String original;
        private final String replacement;

        private IdentifierRename(String original, String replacement) {
            this.original = original;
            this.replacement = replacement;
        }
    }
}
