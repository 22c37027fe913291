/*
 * Removes TypeScript-only syntax by blanking it in a copy of the source with
 * TypeScriptSourceScanner.blankRange, so offsets in the copy still match the mask built from the
 * input. Each public method is its own pass: it masks the source once, visits each statement
 * boundary, decides from the mask whether the statement is a target, blanks its range and jumps
 * past it. removeTypeOnlyDeclarations handles declare, interface and type alias statements, while
 * stripExportStatements and stripImportStatements remove module syntax. Because the mask is
 * computed before any blanking, earlier edits never change how later statements are recognised.
 */
package com.weldaza.tsmodify.typescript.syntax;

/** Blanks out TypeScript-only declarations and module statements without moving the remaining code. */
public final class TypeScriptDeclarationStripper {
    private TypeScriptDeclarationStripper() {}

    /**
     * An export or export default prefix is skipped for recognition but still blanked, because
     * each range begins at start rather than cursor.
     */
    public static String removeTypeOnlyDeclarations(String source) {
        StringBuilder out = new StringBuilder(source);
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, i)) {
                continue;
            }
            int start = TypeScriptSourceScanner.skipWhitespace(mask, i);
            int cursor = start;
            if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "export")) {
                cursor = TypeScriptSourceScanner.skipWhitespace(
                        mask, cursor + "export".length());
                if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "default")) {
                    cursor = TypeScriptSourceScanner.skipWhitespace(
                            mask, cursor + "default".length());
                }
            }

            if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "declare")) {
                int end = findDeclarationEnd(mask, cursor + "declare".length());
                TypeScriptSourceScanner.blankRange(out, start, end);
                // Resume the scan right after the blanked statement.
                i = end - 1;
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "interface")) {
                int end = findBlockOrStatementEnd(mask, cursor + "interface".length());
                TypeScriptSourceScanner.blankRange(out, start, end);
                i = end - 1;
            } else if (isTypeAliasDeclaration(mask, cursor)) {
                int end = findTypeAliasEnd(mask, cursor + "type".length());
                TypeScriptSourceScanner.blankRange(out, start, end);
                i = end - 1;
            }
        }
        return out.toString();
    }

    /**
     * Whole statements are blanked for export lists, export type lists and star re-exports; for
     * any other export only the export keyword and a following default are blanked, so export
     * default class A {} keeps class A {} in place.
     */
    public static String stripExportStatements(String source) {
        StringBuilder out = new StringBuilder(source);
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, i)) {
                continue;
            }
            int start = TypeScriptSourceScanner.skipWhitespace(mask, i);
            if (!TypeScriptSourceScanner.matchesKeyword(mask, start, "export")) {
                continue;
            }
            int cursor = TypeScriptSourceScanner.skipWhitespace(
                    mask, start + "export".length());
            if (cursor < mask.length && (mask[cursor] == '{' || isTypeOnlyExportList(mask, cursor))) {
                int end = TypeScriptSourceScanner.findStatementEnd(mask, cursor);
                TypeScriptSourceScanner.blankRange(out, start, end);
                i = end - 1;
            } else if (cursor < mask.length && mask[cursor] == '*') {
                int end = TypeScriptSourceScanner.findStatementEnd(mask, cursor);
                TypeScriptSourceScanner.blankRange(out, start, end);
                i = end - 1;
            } else {
                // Preserve the declaration itself and remove only its syntactic export keywords.
                TypeScriptSourceScanner.blankRange(out, start, cursor);
                if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "default")) {
                    int afterDefault = TypeScriptSourceScanner.skipWhitespace(
                            mask, cursor + "default".length());
                    TypeScriptSourceScanner.blankRange(out, cursor, afterDefault);
                }
            }
        }
        return out.toString();
    }

    /**
     * Blanks each static import statement through its end; import followed by ( or . is left
     * alone, since those forms are expressions, not import statements.
     */
    public static String stripImportStatements(String source) {
        StringBuilder out = new StringBuilder(source);
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, i)) {
                continue;
            }
            int start = TypeScriptSourceScanner.skipWhitespace(mask, i);
            if (!TypeScriptSourceScanner.matchesKeyword(mask, start, "import")) {
                continue;
            }
            int cursor = TypeScriptSourceScanner.skipWhitespace(
                    mask, start + "import".length());
            if (cursor < mask.length && (mask[cursor] == '(' || mask[cursor] == '.')) {
                continue;
            }
            int end = TypeScriptSourceScanner.findStatementEnd(mask, cursor);
            TypeScriptSourceScanner.blankRange(out, start, end);
            i = end - 1;
        }
        return out.toString();
    }

    /**
     * For declare let, var or const (but not const enum) the end is the statement end. Otherwise,
     * if the first top-level { or ; found is a brace, the declaration ends after its matching },
     * as in declare module 'x' { ... }; an unmatched brace runs the range to the end of the
     * source.
     */
    private static int findDeclarationEnd(char[] mask, int start) {
        int next = TypeScriptSourceScanner.skipWhitespace(mask, start);
        if (isVariableDeclaration(mask, next)) {
            return TypeScriptSourceScanner.findStatementEnd(mask, next);
        }
        int brace = TypeScriptSourceScanner.findNextTopLevel(mask, next, '{', ';');
        if (brace >= 0 && mask[brace] == '{') {
            int end = TypeScriptSourceScanner.findMatching(mask, brace, '{', '}');
            return end < 0 ? mask.length : end + 1;
        }
        return TypeScriptSourceScanner.findStatementEnd(mask, next);
    }

    /**
     * Applies the same brace-or-statement rule to an interface, without the variable check.
     */
    private static int findBlockOrStatementEnd(char[] mask, int start) {
        int brace = TypeScriptSourceScanner.findNextTopLevel(mask, start, '{', ';');
        if (brace >= 0 && mask[brace] == '{') {
            int end = TypeScriptSourceScanner.findMatching(mask, brace, '{', '}');
            return end < 0 ? mask.length : end + 1;
        }
        return TypeScriptSourceScanner.findStatementEnd(mask, start);
    }

    private static int findTypeAliasEnd(char[] mask, int start) {
        return TypeScriptSourceScanner.findStatementEnd(mask, start);
    }

    /**
     * True for export type { ... }, which is blanked whole like a plain export list.
     */
    private static boolean isTypeOnlyExportList(char[] mask, int cursor) {
        if (!TypeScriptSourceScanner.matchesKeyword(mask, cursor, "type")) {
            return false;
        }
        int next = TypeScriptSourceScanner.skipWhitespace(mask, cursor + "type".length());
        return next < mask.length && mask[next] == '{';
    }

    /**
     * const enum is excluded so declare const enum E { ... } takes the brace path in
     * findDeclarationEnd.
     */
    private static boolean isVariableDeclaration(char[] mask, int cursor) {
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "let")
                || TypeScriptSourceScanner.matchesKeyword(mask, cursor, "var")) {
            return true;
        }
        return TypeScriptSourceScanner.matchesKeyword(mask, cursor, "const")
                && !TypeScriptSourceScanner.matchesKeyword(mask,
                        TypeScriptSourceScanner.skipWhitespace(mask, cursor + "const".length()), "enum");
    }

    /**
     * Requires type, an identifier, optional generic parameters and then =, e.g. type Pair<A, B> =
     * [A, B]. A value named type, as in type(x) or type = 5, fails the identifier check and is not
     * blanked.
     */
    private static boolean isTypeAliasDeclaration(char[] mask, int cursor) {
        if (!TypeScriptSourceScanner.matchesKeyword(mask, cursor, "type")) {
            return false;
        }
        int nameStart = TypeScriptSourceScanner.skipWhitespace(
                mask, cursor + "type".length());
        int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
        if (nameEnd <= nameStart) {
            return false;
        }
        int afterName = TypeScriptSourceScanner.skipWhitespace(mask, nameEnd);
        if (afterName < mask.length && mask[afterName] == '<') {
            int end = TypeScriptSourceScanner.findMatchingAngle(mask, afterName);
            // An unclosed generic parameter list is not treated as an alias.
            if (end < 0) {
                return false;
            }
            afterName = TypeScriptSourceScanner.skipWhitespace(mask, end + 1);
        }
        return afterName < mask.length && mask[afterName] == '=';
    }
}
