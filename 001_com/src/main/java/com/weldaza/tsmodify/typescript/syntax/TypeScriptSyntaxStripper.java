/*
 * Rewrites TypeScript source text into JavaScript text by running a fixed series of passes over
 * one StringBuilder. Each removal pass builds a mask of the current text with
 * TypeScriptSourceScanner.maskCode, finds constructs by scanning that mask, and replaces them with
 * whitespace through blankRange or setCharAt. This keeps every index valid for the rest of that
 * pass. The two lowering passes, for optional chains and arrow functions, insert longer code, so
 * they rebuild the mask and rescan after each replacement until a scan changes nothing. Pass order
 * matters: optional markers and modifiers are cleared before colons are classified, and arrows are
 * lowered last.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Purpose: Converts common TypeScript type-only and newer syntax into JavaScript-compatible text.
 * Pre-condition: Callers provide valid or editor-intermediate TypeScript source; input is non-null.
 * Post-condition: Type-only syntax is replaced by whitespace; arrow functions and optional chains are rewritten.
 */
public final class TypeScriptSyntaxStripper {

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private TypeScriptSyntaxStripper() {
    }

    /**
     * Purpose: Removes TypeScript-only syntax from full source text.
     * Pre-condition: source is non-null.
     * Post-condition: Returns strip output with type-only annotations replaced by whitespace and newer syntax lowered.
     *
     * @param source original TypeScript source
     * @return source suitable for the backend runtime
     */
    public static String strip(String source) {
        // All passes edit this one buffer in place. Each removal pass masks the text it receives,
        // so it sees the blanks left by the passes before it.
        StringBuilder out = new StringBuilder(source);
        // A modifier is blanked only where isModifierContext accepts it, so `constructor(private
        // x)` keeps `x` and loses `private` to spaces of the same length.
        removeSimpleKeywords(out, "abstract", "readonly", "public", "private", "protected", "override");
        removeImplementsClauses(out);
        // This runs before removeTypeAnnotations because in `x?: number` the `?` would stand
        // between the name and the colon. isTypeAnnotationColon accepts only `)`, an identifier,
        // `]` or `}` just before a colon.
        removeOptionalMarkers(out);
        removeNonNullAssertions(out);
        removeGenericParameters(out);
        removeTypeAnnotations(out);
        // `as` and `satisfies` share one routine, and the second call rescans the text the first
        // call left.
        removeAsLikeCasts(out, "as");
        removeAsLikeCasts(out, "satisfies");
        // The helper code added for a chain contains no `=>`. Arrows copied inside chain segments,
        // as in `a?.map(x => x)`, are still converted by the next pass.
        lowerOptionalChains(out);
        // Arrow lowering runs after every blanking pass, so the parameter and body text it copies
        // into `function(...)` already lacks the type syntax those passes removed.
        lowerArrowFunctions(out);
        return out.toString();
    }

    /**
     * Purpose: Lowers supported post-ES2015 syntax without touching TypeScript type annotations.
     * Pre-condition: source is non-null.
     * Post-condition: Returns source with syntax newer than ES2015 converted to ES2015-compatible expressions.
     *
     * @param source original user code
     * @return ES2015-compatible user code
     */
    public static String stripPostEs2015Syntax(String source) {
        // No blanking pass runs here, so type syntax survives. Arrow functions are ES2015 syntax
        // and are left as written.
        StringBuilder out = new StringBuilder(source);
        lowerOptionalChains(out);
        return out.toString();
    }

    /**
     * Rewrites each arrow function as a function expression bound to the outer `this`, one arrow
     * per scan. After every replacement the text and mask are rebuilt, because the rewrite changes
     * lengths. The loop ends once a full scan converts nothing, and arrows that cannot be parsed
     * stay as written.
     */
    private static void lowerArrowFunctions(StringBuilder out) {
        boolean changed;
        do {
            changed = false;
            String source = out.toString();
            char[] mask = TypeScriptSourceScanner.maskCode(source);
            // The scan runs right to left, so the rightmost arrow goes first and its body holds no
            // unconverted arrow. In `a => b => a + b` the inner arrow becomes `a => (function(b) {
            // return a + b; }).bind(this)`, and the next scan wraps that.
            for (int i = mask.length - 2; i >= 0; i--) {
                if (mask[i] == '=' && mask[i + 1] == '>') {
                    ArrowParameters parameters = findArrowParameters(source, mask, i);
                    int bodyStart = TypeScriptSourceScanner.skipWhitespace(mask, i + 2);
                    // A bodyStart at or past the end means nothing follows the arrow.
                    if (parameters == null || bodyStart >= mask.length) {
                        continue;
                    }
                    // An `async` keyword just before the parameters is pulled into the replaced
                    // range and re-emitted before `function`. So `async x => f(x)` yields `(async
                    // function(x) { return f(x); }).bind(this)`.
                    int asyncEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, parameters.start - 1);
                    int start = TypeScriptSourceScanner.matchesKeywordEndingAt(mask, asyncEnd, "async")
                            ? asyncEnd + 1 - "async".length() : parameters.start;
                    int bodyEnd;
                    String replacement;
                    if (mask[bodyStart] == '{') {
                        // A block body is copied verbatim, braces included. An unmatched brace
                        // leaves this arrow untouched.
                        int endBrace = TypeScriptSourceScanner.findMatching(mask, bodyStart, '{', '}');
                        if (endBrace < 0) {
                            continue;
                        }
                        bodyEnd = endBrace + 1;
                        replacement = "(" + source.substring(start, parameters.start) + "function(" + parameters.text + ") "
                                + source.substring(bodyStart, bodyEnd) + ").bind(this)";
                    } else {
                        // An expression body ends at the index findArrowExpressionEnd returns,
                        // which is the delimiter itself, so that closer, comma, semicolon or line
                        // break stays after the replacement. The trimmed expression becomes a
                        // return statement.
                        bodyEnd = findArrowExpressionEnd(mask, bodyStart);
                        if (bodyEnd <= bodyStart) {
                            continue;
                        }
                        String expression = source.substring(bodyStart, bodyEnd).trim();
                        if (expression.isEmpty()) {
                            continue;
                        }
                        replacement = "(" + source.substring(start, parameters.start) + "function(" + parameters.text + ") { return "
                                + expression + "; }).bind(this)";
                    }
                    // Breaking out forces a rescan, because the indexes in mask no longer match
                    // out after this replacement.
                    out.replace(start, bodyEnd, replacement);
                    changed = true;
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Finds the arrow's parameters. They are either a parenthesized list, whose inner text is kept
     * without the parentheses, or a single bare identifier. Returns null when neither fits, such
     * as with an unmatched `)` or a non-identifier character just before `=>`.
     */
    private static ArrowParameters findArrowParameters(String source, char[] mask, int arrowStart) {
        int paramsEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, arrowStart - 1);
        if (paramsEnd < 0) {
            return null;
        }
        if (mask[paramsEnd] == ')') {
            int paramsStart = TypeScriptSourceScanner.findOpeningParen(mask, paramsEnd);
            if (paramsStart < 0) {
                return null;
            }
            return new ArrowParameters(paramsStart, source.substring(paramsStart + 1, paramsEnd).trim());
        }
        int paramsStart = paramsEnd;
        // Walks back over identifier characters. readIdentifier then checks that the run, read
        // forward from there, ends exactly at paramsEnd; otherwise the text is not one identifier.
        while (paramsStart > 0 && TypeScriptSourceScanner.isIdentifierPart(mask[paramsStart - 1])) {
            paramsStart--;
        }
        if (TypeScriptSourceScanner.readIdentifier(mask, paramsStart) != paramsEnd + 1) {
            return null;
        }
        return new ArrowParameters(paramsStart, source.substring(paramsStart, paramsEnd + 1).trim());
    }

    /**
     * Returns the exclusive end of a concise arrow body, which is the index of the token that ends
     * it. That token is a `)`, `]` or `}` closing an enclosing group, a top-level comma or
     * semicolon outside a ternary, a line break the expression does not continue past, or the end
     * of the text. For `xs.map(x => x + 1)` it stops at the final `)`.
     */
    private static int findArrowExpressionEnd(char[] mask, int start) {
        int i = start;
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int ternaryDepth = 0;
        boolean inTemplate = false;
        boolean escaped = false;
        while (i < mask.length) {
            char c = mask[i];
            // Inside a template literal, brackets, commas and line breaks are not treated as
            // delimiters, and an unescaped backtick ends it. escaped flips on each backslash, so a
            // pair of backslashes cancels out and does not hide the next backtick.
            if (inTemplate) {
                if (!escaped && c == '`') {
                    inTemplate = false;
                } else if (!escaped && c == '$' && i + 1 < mask.length && mask[i + 1] == '{') {
                    depthBrace++;
                    i++;
                }
                escaped = !escaped && c == '\\';
                i++;
                continue;
            }
            if (c == '`') {
                inTemplate = true;
                escaped = false;
            } else if (c == '(') {
                depthParen++;
            } else if (c == ')' && depthParen == 0) {
                return i;
            } else if (c == ')' && depthParen > 0) {
                depthParen--;
            } else if (c == '[') {
                depthBracket++;
            } else if (c == ']' && depthBracket == 0) {
                return i;
            } else if (c == ']' && depthBracket > 0) {
                depthBracket--;
            } else if (c == '{') {
                depthBrace++;
            } else if (c == '}' && depthBrace == 0) {
                return i;
            } else if (c == '}' && depthBrace > 0) {
                depthBrace--;
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0) {
                if (c == '?' && !TypeScriptSourceScanner.startsWith(mask, i, "?.")
                        && !TypeScriptSourceScanner.startsWith(mask, i, "??")) {
                    ternaryDepth++;
                } else if (c == ':' && ternaryDepth > 0) {
                    ternaryDepth--;
                } else if (ternaryDepth == 0 && (c == ',' || c == ';')) {
                    return i;
                } else if (ternaryDepth == 0 && (c == '\n' || c == '\r')
                        && !continuesArrowExpressionAfterLineBreak(mask, i)) {
                    return i;
                }
            }
            i++;
        }
        return i;
    }

    /**
     * Treats the expression as continuing when the next non-blank text starts a member access
     * (`.`, `[` or `?.`), or when the last non-blank character before the break is an operator.
     */
    private static boolean continuesArrowExpressionAfterLineBreak(char[] mask, int lineBreak) {
        int next = TypeScriptSourceScanner.nextNonWhitespace(mask, lineBreak + 1);
        if (next >= mask.length) {
            return false;
        }
        if (mask[next] == '.' || mask[next] == '[' || TypeScriptSourceScanner.startsWith(mask, next, "?.")) {
            return true;
        }
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, lineBreak - 1);
        return prev >= 0 && isExpressionOperator(mask, prev);
    }

    /**
     * Two-character operators are matched with index on their second character, hence the look at
     * index - 1.
     */
    private static boolean isExpressionOperator(char[] mask, int index) {
        char c = mask[index];
        return c == '+' || c == '-' || c == '*' || c == '/' || c == '%'
                || c == '&' || c == '|' || c == '^' || c == '!' || c == '~'
                || c == '=' || c == '<' || c == '>' || c == '?' || c == ':'
                || c == '.'
                || TypeScriptSourceScanner.startsWith(mask, index - 1, "?.")
                || TypeScriptSourceScanner.startsWith(mask, index - 1, "??")
                || TypeScriptSourceScanner.startsWith(mask, index - 1, "&&")
                || TypeScriptSourceScanner.startsWith(mask, index - 1, "||");
    }

    /**
     * Lowers one optional chain per scan, leftmost first, then rebuilds the text and mask because
     * the rewrite changes lengths. A chain with several `?.` is handled in one replacement, since
     * readOptionalChain reads all of its following segments.
     */
    private static void lowerOptionalChains(StringBuilder out) {
        boolean changed;
        do {
            changed = false;
            String source = out.toString();
            char[] mask = TypeScriptSourceScanner.maskCode(source);
            for (int i = 0; i + 1 < mask.length; i++) {
                if (TypeScriptSourceScanner.startsWith(mask, i, "?.")) {
                    OptionalChain chain = readOptionalChain(source, mask, i);
                    if (chain != null) {
                        out.replace(chain.start, chain.end, chain.toExpression());
                        changed = true;
                        break;
                    }
                }
            }
        } while (changed);
    }

    /**
     * Reads the chain around the `?.` at optionalStart. That is the base expression before it,
     * found by walking back with findExpressionStart, and every following `?.name`, `.name`,
     * `[...]` or `(...)` segment. Returns null when the base is empty or a segment cannot be read,
     * and the caller then moves on to the next `?.`.
     */
    private static OptionalChain readOptionalChain(String source, char[] mask, int optionalStart) {
        int baseEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, optionalStart - 1);
        int start = findExpressionStart(mask, baseEnd);
        if (start < 0 || start > baseEnd) {
            return null;
        }
        // The base is copied from the source text up to the `?.` and trimmed of any space before
        // it.
        String base = source.substring(start, optionalStart).trim();
        if (base.isEmpty()) {
            return null;
        }
        OptionalChain chain = new OptionalChain(start, base);
        int cursor = optionalStart;
        // Each iteration first skips whitespace, so when the loop stops at a token that is not a
        // segment, chain.end lies past the trailing whitespace. In `a?.b + c` the replaced range
        // runs up to the `+`, giving `(a == null ? undefined : a.b)+ c`.
        while (cursor < mask.length) {
            cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor);
            if (cursor >= mask.length) {
                break;
            }
            if (TypeScriptSourceScanner.startsWith(mask, cursor, "?.")) {
                cursor = readChainSegment(source, mask, cursor + 2, true, chain);
            } else if (mask[cursor] == '.') {
                cursor = readChainSegment(source, mask, cursor + 1, false, chain);
            } else if (mask[cursor] == '[' || mask[cursor] == '(') {
                cursor = readChainSegment(source, mask, cursor, false, chain);
            } else {
                break;
            }
            if (cursor < 0) {
                return null;
            }
        }
        chain.end = cursor;
        return chain.hasOptionalSegment() ? chain : null;
    }

    /**
     * Reads one segment starting at cursor, appends it to chain, and returns the index just past
     * it, or -1 on failure. Call and index segments keep their delimiters, while a name segment is
     * stored with a leading `.`. So `a?.b` and `a?.[0]` give segment texts `.b` and `[0]`, both
     * marked optional, and appending the text to a receiver forms access syntax.
     */
    private static int readChainSegment(String source, char[] mask, int cursor, boolean optional,
                                        OptionalChain chain) {
        cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor);
        if (cursor >= mask.length) {
            return -1;
        }
        char c = mask[cursor];
        if (c == '(') {
            int end = TypeScriptSourceScanner.findMatching(mask, cursor, '(', ')');
            if (end < 0) {
                return -1;
            }
            chain.add(new ChainSegment(optional, source.substring(cursor, end + 1)));
            return end + 1;
        }
        if (c == '[') {
            int end = TypeScriptSourceScanner.findMatching(mask, cursor, '[', ']');
            if (end < 0) {
                return -1;
            }
            chain.add(new ChainSegment(optional, source.substring(cursor, end + 1)));
            return end + 1;
        }
        int nameStart = cursor;
        int nameEnd = TypeScriptSourceScanner.readIdentifier(mask, nameStart);
        if (nameEnd <= nameStart) {
            return -1;
        }
        chain.add(new ChainSegment(optional, "." + source.substring(nameStart, nameEnd)));
        return nameEnd;
    }

    /**
     * Finds where the expression ending at expressionEnd begins by stepping back across `.`-joined
     * parts, and returns -1 for a negative end. Trace for `this.items[i].name?.x` with
     * expressionEnd on the last letter of `name`: the primary is `name` and a `.` precedes it. The
     * owner ends at `]`, whose bracket pair leads back through `items` and another `.` to `this`.
     * So the base is `this.items[i].name`.
     */
    private static int findExpressionStart(char[] mask, int expressionEnd) {
        if (expressionEnd < 0) {
            return -1;
        }
        int start = findPostfixExpressionStart(mask, expressionEnd);
        while (start > 0) {
            int dot = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
            if (dot < 0 || mask[dot] != '.') {
                break;
            }
            int ownerEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, dot - 1);
            if (ownerEnd < 0) {
                break;
            }
            start = findPostfixExpressionStart(mask, ownerEnd);
        }
        return start;
    }

    /**
     * Walks back from one primary expression to the primary before each preceding `.`, using
     * findPrimaryExpressionStart for each step.
     */
    private static int findPostfixExpressionStart(char[] mask, int expressionEnd) {
        int start = findPrimaryExpressionStart(mask, expressionEnd);
        while (start > 0) {
            int previous = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
            if (previous < 0 || mask[previous] != '.') {
                break;
            }
            int ownerEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, previous - 1);
            if (ownerEnd < 0) {
                break;
            }
            start = findPrimaryExpressionStart(mask, ownerEnd);
        }
        return start;
    }

    /**
     * Finds the start of the single primary expression ending at expressionEnd. It can be an
     * identifier run, a call or index expression together with its callee or owner, or a
     * parenthesized group when nothing callable precedes the `(`. Any other character, or an
     * unmatched closer, counts as a one-character expression starting at expressionEnd.
     */
    private static int findPrimaryExpressionStart(char[] mask, int expressionEnd) {
        char c = mask[expressionEnd];
        if (TypeScriptSourceScanner.isIdentifierPart(c)) {
            int start = expressionEnd;
            while (start > 0 && TypeScriptSourceScanner.isIdentifierPart(mask[start - 1])) {
                start--;
            }
            return start;
        }
        if (c == ')') {
            // For `g(a)(b)`, the callee before `(b)` ends at `)`, so the recursion walks through
            // `g(a)` and the whole call chain is included.
            int open = TypeScriptSourceScanner.findOpeningParen(mask, expressionEnd);
            if (open < 0) {
                return expressionEnd;
            }
            int calleeEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, open - 1);
            if (calleeEnd >= 0 && (TypeScriptSourceScanner.isIdentifierPart(mask[calleeEnd])
                    || mask[calleeEnd] == ')' || mask[calleeEnd] == ']')) {
                return findExpressionStart(mask, calleeEnd);
            }
            return open;
        }
        if (c == ']') {
            int open = findOpeningBracket(mask, expressionEnd);
            if (open < 0) {
                return expressionEnd;
            }
            int ownerEnd = TypeScriptSourceScanner.previousNonWhitespace(mask, open - 1);
            if (ownerEnd >= 0 && (TypeScriptSourceScanner.isIdentifierPart(mask[ownerEnd])
                    || mask[ownerEnd] == ')' || mask[ownerEnd] == ']')) {
                return findExpressionStart(mask, ownerEnd);
            }
            return open;
        }
        return expressionEnd;
    }

    /**
     * Scans left from the `]` at close, adding one for each `]` and subtracting one for each `[`.
     * Returns the `[` that brings the count back to zero, or -1 if none does.
     */
    private static int findOpeningBracket(char[] mask, int close) {
        int depthParen = 0;
        for (int i = close; i >= 0; i--) {
            char c = mask[i];
            if (c == ']') {
                depthParen++;
            } else if (c == '[') {
                depthParen--;
                if (depthParen == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Blanks each listed keyword wherever it matches as a whole keyword in modifier position. One
     * mask serves the whole pass because blanking never changes lengths.
     */
    private static void removeSimpleKeywords(StringBuilder out, String... keywords) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (String keyword : keywords) {
            for (int i = 0; i < mask.length; i++) {
                if (TypeScriptSourceScanner.matchesKeyword(mask, i, keyword)
                        && isModifierContext(mask, i)) {
                    TypeScriptSourceScanner.blankRange(out, i, i + keyword.length());
                }
            }
        }
    }

    /**
     * A modifier position is the start of the text, or right after `{`, `(`, `,`, `;` or a newline
     * character. This covers constructor parameters such as `constructor(private x, readonly y)`.
     */
    private static boolean isModifierContext(char[] mask, int start) {
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, start - 1);
        return prev < 0 || mask[prev] == '{' || mask[prev] == '(' || mask[prev] == ','
                || mask[prev] == ';' || mask[prev] == '\n';
    }

    /**
     * Blanks each `implements` clause from the keyword up to, but not including, the next `{` at
     * depth zero. Angle, paren and bracket depths keep a `{` inside type arguments from ending it
     * early, so `class A implements B<{ k: 1 }>, C {` keeps only `class A` and the body brace.
     * With no such `{`, the clause runs to the end of the text.
     */
    private static void removeImplementsClauses(StringBuilder out) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, i, "implements")) {
                continue;
            }
            int end = i + "implements".length();
            int depthAngle = 0;
            int depthParen = 0;
            int depthBracket = 0;
            while (end < mask.length) {
                char c = mask[end];
                if (c == '<') {
                    depthAngle++;
                } else if (c == '>' && depthAngle > 0) {
                    depthAngle--;
                } else if (c == '(') {
                    depthParen++;
                } else if (c == ')' && depthParen > 0) {
                    depthParen--;
                } else if (c == '[') {
                    depthBracket++;
                } else if (c == ']' && depthBracket > 0) {
                    depthBracket--;
                } else if (c == '{' && depthAngle == 0 && depthParen == 0 && depthBracket == 0) {
                    break;
                }
                end++;
            }
            TypeScriptSourceScanner.blankRange(out, i, end);
            // Resumes scanning after the blanked range.
            i = end;
        }
    }

    /**
     * Blanks a `?` whose next non-blank character is `:` with only whitespace between, turning
     * `name?: string` into `name : string` for removeTypeAnnotations. The gap is checked in out
     * rather than in the mask.
     */
    private static void removeOptionalMarkers(StringBuilder out) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != '?') {
                continue;
            }
            if (TypeScriptSourceScanner.nextNonWhitespace(mask, i + 1) < mask.length
                    && mask[TypeScriptSourceScanner.nextNonWhitespace(mask, i + 1)] == ':'
                    && out.substring(i + 1, TypeScriptSourceScanner.nextNonWhitespace(mask, i + 1)).isBlank()) {
                out.setCharAt(i, ' ');
            }
        }
    }

    /**
     * Blanks a postfix `!` that follows an identifier, `)` or `]` and is not part of `!=` or
     * `!==`, so `user!.name` and `get()!;` lose the `!`. A `!` with nothing after it is kept. So
     * is a `!` after a keyword such as `return`, where it negates, as in `return !ok`.
     */
    private static void removeNonNullAssertions(StringBuilder out) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != '!') {
                continue;
            }
            int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, i - 1);
            int next = TypeScriptSourceScanner.nextNonWhitespace(mask, i + 1);
            if (prev >= 0 && next < mask.length && mask[next] != '=' && !followsKeyword(mask, prev)
                    && (TypeScriptSourceScanner.isIdentifierPart(mask[prev])
                    || mask[prev] == ')' || mask[prev] == ']')) {
                out.setCharAt(i, ' ');
            }
        }
    }

    /**
     * Reports whether one of these keywords ends exactly at end. After such a keyword, a `!`
     * begins a negation rather than asserting non-null.
     */
    private static boolean followsKeyword(char[] mask, int end) {
        for (String keyword : new String[] {"return", "typeof", "void", "delete", "await", "yield",
                "case", "throw", "in", "instanceof", "else", "do"}) {
            if (TypeScriptSourceScanner.matchesKeywordEndingAt(mask, end, keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blanks generic parameter and argument lists. After `function` or `class` and an optional
     * name, a `<...>` is removed when `(`, `{` or `extends` follows, as in `function id<T>(x)` or
     * `class Box<T> extends Base`. Elsewhere, a `<` after an identifier, `)` or `]` is removed
     * with its match when `(` follows and looksLikeTypeList accepts the content, as in
     * `parse<Config>(text)`.
     */
    private static void removeGenericParameters(StringBuilder out) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (TypeScriptSourceScanner.matchesKeyword(mask, i, "function")
                    || TypeScriptSourceScanner.matchesKeyword(mask, i, "class")) {
                int cursor = TypeScriptSourceScanner.skipWhitespace(mask, i + (
                        TypeScriptSourceScanner.matchesKeyword(mask, i, "function") ? "function".length() : "class".length()));
                cursor = TypeScriptSourceScanner.readIdentifier(mask, cursor);
                int angle = TypeScriptSourceScanner.skipWhitespace(mask, cursor);
                if (angle < mask.length && mask[angle] == '<') {
                    int end = TypeScriptSourceScanner.findMatchingAngle(mask, angle);
                    int next = end < 0 ? -1 : TypeScriptSourceScanner.skipWhitespace(mask, end + 1);
                    if (end > angle && next >= 0 && next < mask.length && (mask[next] == '('
                            || mask[next] == '{'
                            || TypeScriptSourceScanner.matchesKeyword(mask, next, "extends"))) {
                        TypeScriptSourceScanner.blankRange(out, angle, end + 1);
                    }
                }
                continue;
            }
            if (mask[i] != '<' || !isGenericCallCandidate(mask, i)) {
                continue;
            }
            int end = TypeScriptSourceScanner.findMatchingAngle(mask, i);
            int next = end < 0 ? -1 : TypeScriptSourceScanner.skipWhitespace(mask, end + 1);
            // When no matching angle exists, end is negative and next is -1, but the end > i test
            // fails first.
            if (end > i && next < mask.length && mask[next] == '(' && looksLikeTypeList(mask, i + 1, end)) {
                TypeScriptSourceScanner.blankRange(out, i, end + 1);
            }
        }
    }

    private static boolean isGenericCallCandidate(char[] mask, int angle) {
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, angle - 1);
        return prev >= 0 && (TypeScriptSourceScanner.isIdentifierPart(mask[prev])
                || mask[prev] == ')' || mask[prev] == ']');
    }

    /**
     * Accepts the text between the angles only if it holds at least one identifier character and
     * otherwise only whitespace and the punctuation listed here. Any other character, such as `+`,
     * `(` or a quote, rejects it, so `a < b + c > (d)` is not taken for a type list.
     */
    private static boolean looksLikeTypeList(char[] mask, int start, int end) {
        boolean sawIdentifier = false;
        for (int i = start; i < end; i++) {
            char c = mask[i];
            if (TypeScriptSourceScanner.isIdentifierPart(c)) {
                sawIdentifier = true;
            } else if (!(Character.isWhitespace(c)
                    || c == ',' || c == '.' || c == '<' || c == '>'
                    || c == '[' || c == ']' || c == '?' || c == ':'
                    || c == '|' || c == '&')) {
                return false;
            }
        }
        return sawIdentifier;
    }

    /**
     * Blanks each annotation from its colon up to findTypeAnnotationEnd, once
     * isTypeAnnotationColon accepts the colon. For example, `let n: number = 1` keeps `let n`,
     * then spaces, then `= 1`.
     */
    private static void removeTypeAnnotations(StringBuilder out) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != ':' || !isTypeAnnotationColon(mask, i)) {
                continue;
            }
            int end = findTypeAnnotationEnd(mask, i + 1);
            if (end > i + 1) {
                TypeScriptSourceScanner.blankRange(out, i, end);
            }
        }
    }

    /**
     * A colon introduces a type only if a type can start after it. After `)`, it must be a return
     * type. Otherwise the character before must be an identifier, `]` or `}`, as in `[a, b]:
     * Pair`, and the colon must sit in a variable declarator, a parameter list or a class field.
     */
    private static boolean isTypeAnnotationColon(char[] mask, int colon) {
        int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, colon - 1);
        int next = TypeScriptSourceScanner.nextNonWhitespace(mask, colon + 1);
        if (prev < 0 || next >= mask.length || !TypeScriptSourceScanner.isTypeStart(mask[next])) {
            return false;
        }
        if (mask[prev] == ')') {
            return isFunctionReturnType(mask, colon);
        }
        if (!TypeScriptSourceScanner.isIdentifierPart(mask[prev]) && mask[prev] != ']' && mask[prev] != '}') {
            return false;
        }
        return isVariableType(mask, colon) || isParameterType(mask, colon) || isClassFieldType(mask, colon);
    }

    /**
     * Accepts `(...): T` as a return type when the type is followed by `=>`, as in `(a): number =>
     * a * 2`. It is also accepted when followed by `{` with a name, `)` or `]` before the `(`, as
     * in `function f(a): number {`. A ternary branch like `ok ? (x) : y;` fails both tests, since
     * `;` follows `y` and `?` precedes the `(`.
     */
    private static boolean isFunctionReturnType(char[] mask, int colon) {
        int open = TypeScriptSourceScanner.findOpeningParen(mask,
                TypeScriptSourceScanner.previousNonWhitespace(mask, colon - 1));
        if (open < 0) {
            return false;
        }
        int typeEnd = findTypeAnnotationEnd(mask, colon + 1);
        int afterType = TypeScriptSourceScanner.skipWhitespace(mask, typeEnd);
        if (afterType >= mask.length) {
            return false;
        }
        if (TypeScriptSourceScanner.startsWith(mask, afterType, "=>")) {
            return true;
        }
        int beforeOpen = TypeScriptSourceScanner.previousNonWhitespace(mask, open - 1);
        if (beforeOpen < 0) {
            return false;
        }
        if (!TypeScriptSourceScanner.isIdentifierPart(mask[beforeOpen]) && mask[beforeOpen] != ')'
                && mask[beforeOpen] != ']') {
            return false;
        }
        return mask[afterType] == '{';
    }

    /**
     * Accepts the colon when, between the statement boundary and the colon, a `let`, `const` or
     * `var` appears at depth zero and no `=` has appeared since the current declarator began. A
     * top-level `,` starts a new declarator. So `let a = 1, b: number` passes, while `const v = ok
     * ? x : y` fails because of its `=`. Brackets still open at the colon also fail it.
     */
    private static boolean isVariableType(char[] mask, int colon) {
        int start = TypeScriptSourceScanner.previousStatementBoundary(mask, colon);
        boolean sawVariableKeyword = false;
        boolean sawAssignmentInDeclarator = false;
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        for (int i = start; i < colon; i++) {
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
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0) {
                if (TypeScriptSourceScanner.matchesKeyword(mask, i, "let")
                        || TypeScriptSourceScanner.matchesKeyword(mask, i, "const")
                        || TypeScriptSourceScanner.matchesKeyword(mask, i, "var")) {
                    sawVariableKeyword = true;
                    sawAssignmentInDeclarator = false;
                } else if (c == ',') {
                    sawAssignmentInDeclarator = false;
                } else if (c == '=') {
                    sawAssignmentInDeclarator = true;
                }
            }
        }
        return sawVariableKeyword && !sawAssignmentInDeclarator && depthParen == 0 && depthBracket == 0 && depthBrace == 0;
    }

    /**
     * Accepts a colon inside the nearest unclosed `(` before it, provided that `(` is not the head
     * of `if`, `for`, `while` or `switch`. Its matching `)` must be followed by `{`, `=>`, `:`,
     * `;` or `,`, and isExpressionColon must not claim the colon. With nothing before the `(`, the
     * colon is accepted at once.
     */
    private static boolean isParameterType(char[] mask, int colon) {
        int open = TypeScriptSourceScanner.nearestOpeningParen(mask, colon);
        if (open < 0) {
            return false;
        }
        int beforeOpen = TypeScriptSourceScanner.previousNonWhitespace(mask, open - 1);
        if (beforeOpen < 0) {
            return true;
        }
        if (TypeScriptSourceScanner.matchesKeywordEndingAt(mask, beforeOpen, "if")
                || TypeScriptSourceScanner.matchesKeywordEndingAt(mask, beforeOpen, "for")
                || TypeScriptSourceScanner.matchesKeywordEndingAt(mask, beforeOpen, "while")
                || TypeScriptSourceScanner.matchesKeywordEndingAt(mask, beforeOpen, "switch")) {
            return false;
        }
        int close = TypeScriptSourceScanner.findMatching(mask, open, '(', ')');
        if (close < 0) {
            return false;
        }
        int after = TypeScriptSourceScanner.skipWhitespace(mask, close + 1);
        // `call(ok ? a : b);` passes the `;` test, so the ternary count in isExpressionColon is
        // what rejects its colon.
        return after < mask.length && (mask[after] == '{' || TypeScriptSourceScanner.startsWith(mask, after, "=>")
                || mask[after] == ':' || mask[after] == ';' || mask[after] == ',')
                && !isExpressionColon(mask, open, colon);
    }

    /**
     * Reports whether the colon belongs to an expression inside the parentheses. That holds if the
     * colon sits within a bracket, brace or paren opened after open, or if a ternary `?` before it
     * is still unmatched. A `?` right after another `?`, or one followed by `,` or `)` as in an
     * optional parameter `(a?, b: T)`, does not count as a ternary.
     */
    private static boolean isExpressionColon(char[] mask, int open, int colon) {
        int depth = 0;
        int ternary = 0;
        for (int i = open + 1; i < colon; i++) {
            char c = mask[i];
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
                depth--;
            } else if (depth == 0 && c == '?' && mask[i - 1] != '?'
                    && !TypeScriptSourceScanner.startsWith(mask, i, "?.")
                    && !TypeScriptSourceScanner.startsWith(mask, i, "??")
                    && ",)".indexOf(mask[TypeScriptSourceScanner.nextNonWhitespace(mask, i + 1)]) < 0) {
                ternary++;
            } else if (depth == 0 && c == ':' && ternary > 0) {
                ternary--;
            }
        }
        return depth > 0 || ternary > 0;
    }

    /**
     * Accepts a colon on a line whose first non-blank character starts an identifier or is `#`,
     * provided the nearest enclosing `{` opens a class body. A line such as `count: number = 0;`
     * inside a class qualifies.
     */
    private static boolean isClassFieldType(char[] mask, int colon) {
        int lineStart = TypeScriptSourceScanner.previousLineStart(mask, colon);
        int cursor = TypeScriptSourceScanner.skipWhitespace(mask, lineStart);
        if (cursor >= colon || !(TypeScriptSourceScanner.isIdentifierStart(mask[cursor]) || mask[cursor] == '#')) {
            return false;
        }
        int brace = TypeScriptSourceScanner.findEnclosingOpeningBrace(mask, colon);
        return brace >= 0 && TypeScriptSourceScanner.isClassBodyOpeningBrace(mask, brace);
    }

    /**
     * Finds the exclusive end of a type starting at start. Depth tracking keeps `Map<string,
     * number[]>` whole. At depth zero the type ends at `=`, `,`, `;`, `)`, `{`, a newline, or a
     * `=>` that is not a function type's own arrow. A `{` as the first token opens an object type
     * instead of ending it, so `{ id: string }` stays together.
     */
    private static int findTypeAnnotationEnd(char[] mask, int start) {
        int i = TypeScriptSourceScanner.skipWhitespace(mask, start);
        int firstTypeToken = i;
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int depthAngle = 0;
        while (i < mask.length) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
            } else if (c == ')' && depthParen > 0) {
                depthParen--;
            } else if (c == '[') {
                depthBracket++;
            } else if (c == ']' && depthBracket > 0) {
                depthBracket--;
            } else if (c == '{' && depthParen == 0 && depthBracket == 0
                    && depthBrace == 0 && depthAngle == 0 && i != firstTypeToken) {
                return i;
            } else if (c == '{') {
                depthBrace++;
            } else if (c == '}' && depthBrace > 0) {
                depthBrace--;
            } else if (c == '<') {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0 && depthAngle == 0) {
                // start - 1 is the annotation's colon. For `x: (a: T) => U = f`, the `=>` follows
                // the `)` closing the `(` at firstTypeToken, so it is stepped over and the type
                // ends at `=`. For the return-type colon in `(a): T => a`, the character before
                // the colon is `)`, so the `=>` ends the type.
                if (TypeScriptSourceScanner.startsWith(mask, i, "=>")
                        && isFunctionTypeArrow(mask, start - 1, firstTypeToken, i)) {
                    i += 2;
                    continue;
                }
                if (c == '=' || c == ',' || c == ';' || c == ')' || c == '{'
                        || TypeScriptSourceScanner.startsWith(mask, i, "=>")) {
                    return i;
                }
                if (c == '\n') {
                    return i;
                }
            }
            i++;
        }
        return i;
    }

    private static boolean isFunctionTypeArrow(char[] mask, int colon, int firstTypeToken, int arrow) {
        int beforeColon = TypeScriptSourceScanner.previousNonWhitespace(mask, colon - 1);
        int close = TypeScriptSourceScanner.previousNonWhitespace(mask, arrow - 1);
        return beforeColon >= 0 && mask[beforeColon] != ')' && close > firstTypeToken && mask[close] == ')'
                && TypeScriptSourceScanner.findOpeningParen(mask, close) == firstTypeToken;
    }

    /**
     * Blanks `as T` and `satisfies T` from the keyword to findCastEnd, leaving the expression, so
     * `(value as Item).id` keeps `(value`, then spaces, then `).id`. The keyword is skipped when
     * nothing precedes it, when it follows a `.` as a property name, or when no type start follows
     * it.
     */
    private static void removeAsLikeCasts(StringBuilder out, String keyword) {
        char[] mask = TypeScriptSourceScanner.maskCode(out.toString());
        for (int i = 0; i < mask.length; i++) {
            if (!TypeScriptSourceScanner.matchesKeyword(mask, i, keyword)) {
                continue;
            }
            int prev = TypeScriptSourceScanner.previousNonWhitespace(mask, i - 1);
            int next = TypeScriptSourceScanner.skipWhitespace(mask, i + keyword.length());
            if (prev < 0 || next >= mask.length || mask[prev] == '.' || !TypeScriptSourceScanner.isTypeStart(mask[next])) {
                continue;
            }
            int end = findCastEnd(mask, next);
            TypeScriptSourceScanner.blankRange(out, i, end);
            i = end;
        }
    }

    /**
     * Ends a cast type at the first closer with no opener inside the type, or at a `,`, `;`,
     * newline, `&&` or `||` at depth zero. So `x as Foo && y` keeps `&& y`, while angle depth
     * keeps `as Map<K, V>` whole.
     */
    private static int findCastEnd(char[] mask, int start) {
        int i = start;
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int depthAngle = 0;
        while (i < mask.length) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
            } else if (c == ')' && depthParen == 0) {
                return i;
            } else if (c == ')' && depthParen > 0) {
                depthParen--;
            } else if (c == '[') {
                depthBracket++;
            } else if (c == ']' && depthBracket == 0) {
                return i;
            } else if (c == ']' && depthBracket > 0) {
                depthBracket--;
            } else if (c == '{') {
                depthBrace++;
            } else if (c == '}' && depthBrace == 0) {
                return i;
            } else if (c == '}' && depthBrace > 0) {
                depthBrace--;
            } else if (c == '<') {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0 && depthAngle == 0
                    && (c == ',' || c == ';' || c == '\n' || TypeScriptSourceScanner.startsWith(mask, i, "&&")
                    || TypeScriptSourceScanner.startsWith(mask, i, "||"))) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Records where the replaced arrow text begins (its `(` or the identifier) and the parameter
     * text placed inside `function(...)`, without parentheses.
     */
    private static final class ArrowParameters {
        private final int start;
        private final String text;

        private ArrowParameters(int start, String text) {
            this.start = start;
            this.text = text;
        }
    }

    /**
     * Describes one optional chain being lowered: the replaced range from start to end, the base
     * expression before the first `?.`, and the segments after it in source order.
     */
    private static final class OptionalChain {
        /**
         * Serves as the parameter name of the helper function that evaluates a complex receiver
         * once.
         */
        private static final String RECEIVER = "__tsmodify_receiver";
        private final int start;
        private final String base;
        private final List<ChainSegment> segments = new ArrayList<ChainSegment>();
        /**
         * readOptionalChain sets this once the last segment is read.
         */
        private int end;

        private OptionalChain(int start, String base) {
            this.start = start;
            this.base = base;
        }

        private void add(ChainSegment segment) {
            segments.add(segment);
        }

        private boolean hasOptionalSegment() {
            for (ChainSegment segment : segments) {
                if (segment.optional) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts the recursive rewrite with the base as the receiver.
         */
        private String toExpression() {
            return toExpression(0, base);
        }

        // Each optional segment guards the receiver built so far with a null check. A receiver that is more than a
        // plain name (a call, say) is evaluated once, as the argument of a function that reads it by its parameter;
        // before an optional call on a member, that is the member's object, so the call keeps it as this.
        private String toExpression(int index, String receiver) {
            // With no segments left, the receiver text is the full access expression.
            if (index >= segments.size()) {
                return receiver;
            }
            ChainSegment segment = segments.get(index);
            String object = receiver;
            // For a call segment, the object part is split off when the receiver ends in `.name`,
            // so `a.b` gives object `a`. A receiver that ends in `)` and is not parenthesized,
            // such as `f()`, stays whole. Any other receiver that does not end in `.name` gets an
            // empty object.
            if (segment.text.startsWith("(") && (!receiver.endsWith(")") || receiver.startsWith("("))) {
                int dot = receiver.lastIndexOf('.');
                object = dot > 0 && receiver.substring(dot + 1).trim().matches("[\\w$]+") ? receiver.substring(0, dot) : "";
            }
            // once is set for an optional segment whose object holds more than names, dots and
            // whitespace; an empty object never sets it. held swaps the object prefix for the
            // parameter name, so for `f().m?.()` the object is `f()` and held is
            // `__tsmodify_receiver.m`.
            boolean once = segment.optional && !object.matches("[\\w$.\\s]*");
            String held = once ? RECEIVER + receiver.substring(object.length()) : receiver;
            String next = held + segment.text;
            // Later segments extend the held text, so `a?.b.c` gives present `a.b.c` and one null
            // test on `a`.
            String present = toExpression(index + 1, next);
            if (!segment.optional) {
                return present;
            }
            if (once) {
                // Trace for `f()?.x`: the object is `f()`, so the result is
                // `(function(__tsmodify_receiver) { return __tsmodify_receiver == null ? undefined
                // : __tsmodify_receiver.x; }).call(this, f())`. call(this, ...) keeps the outer
                // `this` inside the helper.
                return "(function(" + RECEIVER + ") { return " + held + " == null ? undefined : " + present
                        + "; }).call(this, " + object + ")";
            }
            // A simple receiver is repeated in the test, so `a?.b` becomes `(a == null ? undefined
            // : a.b)`. The loose `== null` matches both null and undefined.
            return "(" + receiver + " == null ? undefined : " + present + ")";
        }
    }

    /**
     * Represents one segment after the base. text is ready to append (`.name`, `[...]` or
     * `(...)`), and optional marks a segment reached through `?.`.
     */
    private static final class ChainSegment {
        private final boolean optional;
        private final String text;

        private ChainSegment(boolean optional, String text) {
            this.optional = optional;
            this.text = text;
        }
    }
}
