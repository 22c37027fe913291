/*
 * Rewrites top-level ESM import and export statements into CommonJS require calls and exports
 * assignments by text replacement. transform walks a masked copy of the source from
 * TypeScriptSourceScanner and stops at each statement boundary that begins with import or export.
 * For each such statement it records a Replacement; transformImport or transformExport builds the
 * text, and the export path may call transformDefaultExport or collectVariableNames. Mask
 * positions line up with source positions, so offsets found on the mask cut source substrings
 * directly, and a running temporary index keeps every generated __tsmodify_module_N name distinct
 * within one call. The collected replacements are checked for range and overlap, then spliced in
 * from the highest start offset down.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts top-level ESM import and export statements to CommonJS {@code require} calls and
 * {@code exports} assignments.
 */
public final class TypeScriptCommonJsModuleTransformer {
    /**
     * Matches a bare import such as import './polyfill'; group 2 is the specifier, and the
     * backreference makes the closing quote match the opening one.
     */
    private static final Pattern SIDE_EFFECT_IMPORT = Pattern.compile(
            "^import\\s*(['\"])([^'\"]+)\\1\\s*;?\\s*$",
            Pattern.DOTALL);
    /**
     * Matches import <clause> from '<spec>': the lazy group 1 takes the shortest clause that lets
     * the rest match, and group 3 is the specifier. DOTALL lets a clause span lines.
     */
    private static final Pattern BINDING_IMPORT = Pattern.compile(
            "^import\\s+(.+?)\\s+from\\s*(['\"])([^'\"]+)\\2\\s*;?\\s*$",
            Pattern.DOTALL);
    /**
     * Matches export { ... } from '<spec>'; group 1 is the brace body and group 3 the specifier.
     */
    private static final Pattern EXPORT_FROM = Pattern.compile(
            "^export\\s*\\{(.*)}\\s+from\\s*(['\"])([^'\"]+)\\2\\s*;?\\s*$",
            Pattern.DOTALL);
    /**
     * Matches export * from '<spec>'; group 2 is the specifier.
     */
    private static final Pattern EXPORT_STAR = Pattern.compile(
            "^export\\s*\\*\\s+from\\s*(['\"])([^'\"]+)\\1\\s*;?\\s*$",
            Pattern.DOTALL);
    /**
     * Matches export * as name from '<spec>'; group 1 must be a plain identifier and group 3 is
     * the specifier.
     */
    private static final Pattern EXPORT_NAMESPACE_FROM = Pattern.compile(
            "^export\\s*\\*\\s+as\\s+([A-Za-z_$][\\w$]*)\\s+from\\s*(['\"])([^'\"]+)\\2\\s*;?\\s*$",
            Pattern.DOTALL);
    /**
     * Matches a local export list such as export { a, b as c } with no from clause; group 1 is the
     * body.
     */
    private static final Pattern EXPORT_LIST = Pattern.compile(
            "^export\\s*\\{(.*)}\\s*;?\\s*$",
            Pattern.DOTALL);

    private TypeScriptCommonJsModuleTransformer() {}

    /**
     * Returns the source unchanged when no statement qualifies. Throws IllegalArgumentException
     * for export forms or bindings it cannot map, and IllegalStateException if the collected
     * ranges fall outside the source or overlap.
     */
    public static String transform(String source) {
        char[] mask = TypeScriptSourceScanner.maskCode(source);
        List<Replacement> replacements = new ArrayList<>();
        // Advanced once per import and once per export form that declares a module variable, so
        // each generated variable name is unique in this call.
        int temporaryIndex = 0;

        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.isStatementBoundaryBefore(mask, i)) {
                continue;
            }
            int start = TypeScriptSourceScanner.skipWhitespace(mask, i);
            if (TypeScriptSourceScanner.matchesKeyword(mask, start, "import")) {
                // Every import consumes a temporary index, even a side-effect or default-only
                // import whose output declares no module variable.
                int end = TypeScriptSourceScanner.findStatementEnd(mask, start);
                replacements.add(new Replacement(start, end,
                        transformImport(source.substring(start, end), temporaryIndex++)));
                // Jumping to end - 1 makes the loop's increment resume right after the rewritten
                // statement, so nothing inside it is scanned again.
                i = end - 1;
            } else if (TypeScriptSourceScanner.matchesKeyword(mask, start, "export")) {
                int end = TypeScriptSourceScanner.findStatementEnd(mask, start);
                // transformExport adds its own Replacement and returns the advanced index, because
                // only some export forms allocate a module variable.
                temporaryIndex = transformExport(source, mask, replacements, start, end, temporaryIndex);
                i = end - 1;
            }
        }

        if (replacements.isEmpty()) {
            return source;
        }
        validateReplacements(source, replacements);

        StringBuilder out = new StringBuilder(source);
        // Splicing from the highest start down means each edit shifts only text after it, so the
        // offsets of edits not yet applied still point into the original source.
        replacements.stream()
                .sorted(Comparator.comparingInt(Replacement::start).reversed())
                .forEach(replacement -> out.replace(
                        replacement.start(),
                        replacement.end(),
                        replacement.value()));
        return out.toString();
    }

    /**
     * Returns the CommonJS text for one import, or the statement unchanged when neither import
     * pattern matches. Example: import a, { b as c } from 'x' with index 0 gives var
     * __tsmodify_module_0 = require("x"); then var a = the default access on that variable; then
     * var c = __tsmodify_module_0.b; each on its own line.
     */
    private static String transformImport(String statement, int temporaryIndex) {
        String trimmed = statement.trim();
        Matcher sideEffect = SIDE_EFFECT_IMPORT.matcher(trimmed);
        if (sideEffect.matches()) {
            return "require(\"" + escape(sideEffect.group(2)) + "\");\n";
        }
        Matcher binding = BINDING_IMPORT.matcher(trimmed);
        if (!binding.matches()) {
            return statement;
        }

        String clause = binding.group(1).trim();
        String specifier = escape(binding.group(3));
        String moduleVariable = "__tsmodify_module_" + temporaryIndex;
        List<String> lines = new ArrayList<>();
        // A top-level comma means a default binding followed by a named or namespace binding, as
        // in a, * as ns.
        int comma = findTopLevelComma(clause);
        if (comma >= 0) {
            String first = clause.substring(0, comma).trim();
            String second = clause.substring(comma + 1).trim();
            lines.add("var " + moduleVariable + " = require(\"" + specifier + "\");");
            if (!first.isEmpty()) {
                lines.add("var " + first + " = " + defaultAccess(moduleVariable) + ";");
            }
            appendImportBinding(lines, second, moduleVariable);
        } else if (clause.startsWith("{") || clause.startsWith("*")) {
            lines.add("var " + moduleVariable + " = require(\"" + specifier + "\");");
            appendImportBinding(lines, clause, moduleVariable);
        } else {
            // A lone default import passes the require call straight through defaultAccess, so no
            // module variable is declared.
            lines.add("var " + clause + " = "
                    + defaultAccess("require(\"" + specifier + "\")") + ";");
        }
        return String.join("\n", lines) + "\n";
    }

    /**
     * Appends one var line per binding: each named specifier becomes a property read on the module
     * variable, and * as ns aliases the whole module. Entries splitAlias rejects as type-only are
     * skipped, and a namespace clause that is not exactly * as identifier adds nothing.
     */
    private static void appendImportBinding(
            List<String> lines, String clause, String moduleVariable) {
        String trimmed = clause.trim();
        if (trimmed.startsWith("{")) {
            // The body runs from after the first character to the last closing brace, so {} or { }
            // yields nothing to bind.
            String body = trimmed.substring(1, trimmed.lastIndexOf('}')).trim();
            if (body.isEmpty()) {
                return;
            }
            for (String part : TypeScriptSourceScanner.splitTopLevel(body, ',')) {
                String[] names = splitAlias(part);
                if (names != null) {
                    // names[0] is the module's property and names[1] the local name, so b as c
                    // reads .b into var c.
                    lines.add("var " + names[1] + " = " + moduleVariable + "." + names[0] + ";");
                }
            }
        } else if (trimmed.startsWith("*")) {
            Matcher matcher = Pattern.compile("^\\*\\s+as\\s+([A-Za-z_$][\\w$]*)$")
                    .matcher(trimmed);
            if (matcher.matches()) {
                lines.add("var " + matcher.group(1) + " = " + moduleVariable + ";");
            }
        }
    }

    /**
     * Builds the replacement for the export spanning start to end and returns the next temporary
     * index. Forms are tried in order: namespace re-export, star re-export, re-export list, local
     * list, then keyword-led forms (default, variable, function or class). Any other form, or a
     * function or class with no name, throws IllegalArgumentException.
     */
    private static int transformExport(
            String source, char[] mask, List<Replacement> replacements,
            int start, int end, int temporaryIndex) {
        String statement = source.substring(start, end);
        String trimmed = statement.trim();
        Matcher exportNamespaceFrom = EXPORT_NAMESPACE_FROM.matcher(trimmed);
        if (exportNamespaceFrom.matches()) {
            String exportName = exportNamespaceFrom.group(1);
            String specifier = escape(exportNamespaceFrom.group(3));
            String moduleVariable = "__tsmodify_module_" + temporaryIndex++;
            replacements.add(new Replacement(start, end, "var " + moduleVariable
                    + " = require(\"" + specifier + "\");\n"
                    + "exports." + exportName + " = " + moduleVariable + ";\n"));
            return temporaryIndex;
        }

        Matcher exportStar = EXPORT_STAR.matcher(trimmed);
        if (exportStar.matches()) {
            String specifier = escape(exportStar.group(2));
            // The generated function copies each own enumerable key of the required module onto
            // exports, except default and __esModule, so a star re-export never forwards a
            // default.
            replacements.add(new Replacement(start, end,
                    "(function(module) { for (var key in module) { "
                            + "if (Object.prototype.hasOwnProperty.call(module, key) && "
                            + "key !== \"default\" && key !== \"__esModule\") { "
                            + "exports[key] = module[key]; } } })(require(\""
                            + specifier + "\"));\n"));
            return temporaryIndex;
        }

        Matcher exportFrom = EXPORT_FROM.matcher(trimmed);
        if (exportFrom.matches()) {
            String body = exportFrom.group(1).trim();
            String specifier = escape(exportFrom.group(3));
            String moduleVariable = "__tsmodify_module_" + temporaryIndex++;
            StringBuilder replacement = new StringBuilder("var ")
                    .append(moduleVariable).append(" = require(\"").append(specifier).append("\");\n");
            appendExportAssignments(replacement, body, moduleVariable);
            replacements.add(new Replacement(start, end, replacement.toString()));
            return temporaryIndex;
        }

        Matcher exportList = EXPORT_LIST.matcher(trimmed);
        if (exportList.matches()) {
            StringBuilder replacement = new StringBuilder();
            // A null module variable makes each assignment read a local name, e.g. { a as b }
            // gives exports.b = a;.
            appendExportAssignments(replacement, exportList.group(1).trim(), null);
            replacements.add(new Replacement(start, end, replacement.toString()));
            return temporaryIndex;
        }

        // cursor is the first token after the export keyword.
        int cursor = TypeScriptSourceScanner.skipWhitespace(
                mask, start + "export".length());
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "default")) {
            replacements.add(new Replacement(start, end,
                    transformDefaultExport(source, mask, cursor, end)));
            return temporaryIndex;
        }

        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "const")
                || TypeScriptSourceScanner.matchesKeyword(mask, cursor, "let")
                || TypeScriptSourceScanner.matchesKeyword(mask, cursor, "var")) {
            // The keyword is read back so its length can be skipped before collecting declarator
            // names.
            String declarationKind = readKeyword(mask, cursor);
            List<String> names = collectVariableNames(
                    mask, cursor + declarationKind.length(), end);
            // The kept text starts at the declaration keyword, so only export is dropped and the
            // exports lines follow. Example: export const a = 1, b = 2; becomes const a = 1, b =
            // 2; then exports.a = a; and exports.b = b;.
            StringBuilder replacement = new StringBuilder(source.substring(cursor, end));
            appendExportAssignments(replacement, names);
            replacements.add(new Replacement(start, end, replacement.toString()));
            return temporaryIndex;
        }

        // declarationStart keeps an async prefix in the copied text while cursor moves past it to
        // look for function.
        int declarationStart = cursor;
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "async")) {
            cursor = TypeScriptSourceScanner.skipWhitespace(
                    mask, cursor + "async".length());
        }
        if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "function")
                || TypeScriptSourceScanner.matchesKeyword(mask, cursor, "class")) {
            String keyword = TypeScriptSourceScanner.matchesKeyword(mask, cursor, "function")
                    ? "function" : "class";
            int nameStart = TypeScriptSourceScanner.skipWhitespace(
                    mask, cursor + keyword.length());
            // Skipping the * of a generator lets export function* gen still yield the name gen.
            if (keyword.equals("function") && nameStart < mask.length && mask[nameStart] == '*') {
                nameStart = TypeScriptSourceScanner.skipWhitespace(mask, nameStart + 1);
            }
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            if (nameEnd <= nameStart) {
                throw unsupportedExport(trimmed);
            }
            String name = new String(mask, nameStart, nameEnd - nameStart);
            StringBuilder replacement = new StringBuilder(source.substring(declarationStart, end));
            appendExportAssignment(replacement, name, name);
            replacements.add(new Replacement(start, end, replacement.toString()));
            return temporaryIndex;
        }
        throw unsupportedExport(trimmed);
    }

    /**
     * Returns the replacement for export default. A named function (optionally async or generator)
     * or named class is kept as a declaration followed by exports.default = name; anything else,
     * including anonymous functions and classes, is handled as an expression.
     */
    private static String transformDefaultExport(
            String source, char[] mask, int defaultStart, int end) {
        int valueStart = TypeScriptSourceScanner.skipWhitespace(
                mask, defaultStart + "default".length());
        int declarationStart = valueStart;
        // async moves valueStart only when function follows; otherwise async stays part of the
        // expression text.
        if (TypeScriptSourceScanner.matchesKeyword(mask, valueStart, "async")) {
            int afterAsync = TypeScriptSourceScanner.skipWhitespace(
                    mask, valueStart + "async".length());
            if (TypeScriptSourceScanner.matchesKeyword(mask, afterAsync, "function")) {
                valueStart = afterAsync;
            }
        }

        if (TypeScriptSourceScanner.matchesKeyword(mask, valueStart, "function")
                || TypeScriptSourceScanner.matchesKeyword(mask, valueStart, "class")) {
            String keyword = TypeScriptSourceScanner.matchesKeyword(mask, valueStart, "function")
                    ? "function" : "class";
            int nameStart = TypeScriptSourceScanner.skipWhitespace(
                    mask, valueStart + keyword.length());
            if (keyword.equals("function") && nameStart < mask.length && mask[nameStart] == '*') {
                nameStart = TypeScriptSourceScanner.skipWhitespace(mask, nameStart + 1);
            }
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            if (nameEnd > nameStart) {
                String name = new String(mask, nameStart, nameEnd - nameStart);
                StringBuilder replacement = new StringBuilder(
                        source.substring(declarationStart, end));
                appendExportAssignment(replacement, "default", name);
                return replacement.toString();
            }
        }

        // The expression form drops one trailing semicolon before wrapping, e.g. export default
        // 42; becomes exports.default = 42;.
        String expression = source.substring(declarationStart, end).trim();
        if (expression.endsWith(";")) {
            expression = expression.substring(0, expression.length() - 1);
        }
        return "exports.default = " + expression + ";\n";
    }

    /**
     * Emits one exports line per list entry; blank entries, such as after a trailing comma, and
     * type-only entries are skipped.
     */
    private static void appendExportAssignments(
            StringBuilder out, String body, String moduleVariable) {
        if (body.isBlank()) {
            return;
        }
        for (String part : TypeScriptSourceScanner.splitTopLevel(body, ',')) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] names = splitAlias(trimmed);
            if (names == null) {
                continue;
            }
            String source = moduleVariable == null ? names[0] : moduleVariable + "." + names[0];
            out.append("exports.").append(names[1]).append(" = ").append(source).append(";\n");
        }
    }

    private static void appendExportAssignments(StringBuilder out, List<String> names) {
        for (String name : names) {
            appendExportAssignment(out, name, name);
        }
    }

    /**
     * Starts a new line first when the builder does not already end with one, so the assignment
     * never runs onto the end of a kept declaration.
     */
    private static void appendExportAssignment(
            StringBuilder out, String exportName, String localName) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        out.append("exports.").append(exportName).append(" = ")
                .append(localName).append(";\n");
    }

    /**
     * Collects the identifier of each top-level declarator, skipping type annotations and
     * initializers. Example: a: Map<K, V> = f(x, y), b = 2 yields a and b. A declarator that does
     * not start with an identifier, such as a destructuring pattern, adds no name, and the scan
     * stops at the first boundary that is not a comma.
     */
    private static List<String> collectVariableNames(char[] mask, int start, int end) {
        List<String> names = new ArrayList<>();
        for (int cursor = start; cursor < end; cursor++) {
            cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor);
            int nameStart = cursor;
            int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
            if (nameEnd > nameStart) {
                names.add(new String(mask, nameStart, nameEnd - nameStart));
                cursor = nameEnd;
            }
            cursor = findVariableDeclaratorBoundary(mask, cursor, end);
            if (cursor >= end || mask[cursor] != ',') {
                break;
            }
        }
        return names;
    }

    /**
     * Returns the index of the first comma, semicolon or newline at zero nesting depth, or end
     * when none occurs.
     */
    private static int findVariableDeclaratorBoundary(char[] mask, int start, int end) {
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int depthAngle = 0;
        boolean inInitializer = false;
        for (int i = start; i < end; i++) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
            } else if (c == ')' && depthParen > 0) {
                depthParen--;
            } else if (c == '[') {
                depthBracket++;
            } else if (c == ']' && depthBracket > 0) {
                depthBracket--;
            } else if (c == '{') {
                depthBrace++;
            } else if (c == '}' && depthBrace > 0) {
                depthBrace--;
            } else if (!inInitializer && c == '<') {
                depthAngle++;
            } else if (!inInitializer && c == '>' && depthAngle > 0 && mask[i - 1] != '=') {
                depthAngle--;
            } else if (c == '=' && depthParen == 0 && depthBracket == 0 && depthBrace == 0
                    && depthAngle == 0 && (i + 1 >= end || mask[i + 1] != '>')) {
                inInitializer = true;
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0 && depthAngle == 0
                    && (c == ',' || c == ';' || c == '\n')) {
                return i;
            }
        }
        return end;
    }

    private static int findTopLevelComma(String value) {
        return TypeScriptSourceScanner.findTopLevel(value, ',');
    }

    /**
     * Parses one specifier into {sourceName, aliasName}: a gives {a, a} and a as b gives {a, b}.
     * Returns null for an empty specifier or one starting with type so callers skip it; any other
     * shape throws IllegalArgumentException.
     */
    private static String[] splitAlias(String value) {
        String normalized = maskBindingTrivia(value);
        if (normalized.isEmpty()) {
            return null;
        }
        // Whitespace was collapsed to single spaces, so this catches type followed by any
        // whitespace.
        if (normalized.startsWith("type ")) {
            return null;
        }
        char[] binding = normalized.toCharArray();
        int sourceEnd = TypeScriptSourceScanner.readIdentifier(binding, 0);
        if (sourceEnd == 0) {
            throw unsupportedBinding(value);
        }
        String sourceName = normalized.substring(0, sourceEnd);
        int cursor = TypeScriptSourceScanner.skipWhitespace(binding, sourceEnd);
        if (cursor == binding.length) {
            return new String[] { sourceName, sourceName };
        }
        if (!TypeScriptSourceScanner.matchesKeyword(binding, cursor, "as")) {
            throw unsupportedBinding(value);
        }
        cursor = TypeScriptSourceScanner.skipWhitespace(binding, cursor + "as".length());
        int exportEnd = TypeScriptSourceScanner.readIdentifier(binding, cursor);
        // The alias must be an identifier with nothing but whitespace after it.
        if (exportEnd == cursor || TypeScriptSourceScanner.skipWhitespace(binding, exportEnd) != binding.length) {
            throw unsupportedBinding(value);
        }
        return new String[] { sourceName, normalized.substring(cursor, exportEnd) };
    }

    /**
     * Keeps each original character except where the mask holds a space, which becomes a space;
     * then whitespace runs collapse to one space and the ends are trimmed.
     */
    private static String maskBindingTrivia(String value) {
        char[] mask = TypeScriptSourceScanner.maskCode(value);
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = mask[i];
            out.append(c == ' ' ? ' ' : value.charAt(i));
        }
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    private static String readKeyword(char[] mask, int start) {
        int end = TypeScriptSourceScanner.readIdentifier(mask, start);
        return new String(mask, start, end - start);
    }

    /**
     * Builds an expression yielding the module's own default property when the module is truthy
     * and has one, else the module itself. For m it is (m &&
     * Object.prototype.hasOwnProperty.call(m, "default") ? m.default : m), so the argument text
     * appears four times.
     */
    private static String defaultAccess(String moduleExpression) {
        return "(" + moduleExpression + " && Object.prototype.hasOwnProperty.call("
                + moduleExpression + ", \"default\") ? " + moduleExpression
                + ".default : " + moduleExpression + ")";
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again; the result fits inside a double-quoted literal.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static IllegalArgumentException unsupportedExport(String statement) {
        return new IllegalArgumentException(
                "Unsupported TypeScript export statement: " + statement);
    }

    private static IllegalArgumentException unsupportedBinding(String binding) {
        return new IllegalArgumentException("Unsupported export binding '" + binding + "'");
    }

    /**
     * Rejects any range outside the source, then checks each pair of replacements once for a
     * conflict.
     */
    private static void validateReplacements(String source, List<Replacement> replacements) {
        for (Replacement replacement : replacements) {
            if (replacement.start() < 0
                    || replacement.end() < replacement.start()
                    || replacement.end() > source.length()) {
                throw new IllegalStateException(
                        "Invalid TypeScript module replacement range ["
                                + replacement.start() + ", " + replacement.end()
                                + "] for source length " + source.length());
            }
        }
        for (int i = 0; i < replacements.size(); i++) {
            Replacement left = replacements.get(i);
            for (int j = i + 1; j < replacements.size(); j++) {
                Replacement right = replacements.get(j);
                // Two non-empty ranges conflict when they share a position; an insertion conflicts
                // with another insertion at the same point or with a non-empty range containing
                // its point.
                if (rangesOverlap(left, right)
                        || isInsertion(left) && isPointInside(right, left.start())
                        || isInsertion(right) && isPointInside(left, right.start())) {
                    throw new IllegalStateException(
                            "Overlapping TypeScript module replacements: "
                                    + left + " and " + right);
                }
            }
        }
    }

    /**
     * Compares only like with like, leaving insertion-versus-range cases to isPointInside.
     * Half-open ranges that merely touch, e.g. [0,5) and [5,9), do not overlap.
     */
    private static boolean rangesOverlap(Replacement left, Replacement right) {
        if (isInsertion(left) && isInsertion(right)) {
            return left.start() == right.start();
        }
        if (isInsertion(left)) {
            return false;
        }
        if (isInsertion(right)) {
            return false;
        }
        return left.start() < right.end() && right.start() < left.end();
    }

    private static boolean isInsertion(Replacement replacement) {
        return replacement.start() == replacement.end();
    }

    /** True when the point lies within the half-open range of a non-empty replacement. */
    private static boolean isPointInside(Replacement replacement, int point) {
        return !isInsertion(replacement)
                && point >= replacement.start() && point < replacement.end();
    }

    /**
     * A half-open span [start, end) of the original source and the text that replaces it; start
     * equal to end is a pure insertion.
     */
    private record Replacement(int start, int end, String value) {}
}
