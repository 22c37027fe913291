/*
 * Builds a masked copy of TypeScript text in which comment and string contents become spaces while
 * every index still lines up with the source, then answers structural questions against that mask:
 * matching brackets, enclosing braces, statement and line starts, keyword and identifier
 * positions. Callers are expected to call maskCode once and pass the resulting array to the char[]
 * helpers, so brackets or keywords inside literals and comments are never counted. splitTopLevel,
 * findTopLevel and stripLineComments take a raw String and mask it themselves, returning
 * substrings or indices of the original text. No state is shared between calls.
 */
package com.weldaza.tsmodify.typescript.syntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * 低层 TypeScript 源码扫描工具。
 * <p>它负责字符串/注释遮罩、匹配括号、语句边界、表达式边界和关键字位置查找，
 * 但不解释这些位置代表哪种 TypeScript 语义。</p>
 */
final class TypeScriptSourceScanner {

    private TypeScriptSourceScanner() {
    }

    /**
     * 生成源码副本：注释、字符串和模板字符串内容会被空格替换，便于后续在代码真实
     * token 中扫描关键字和符号。注意返回数组仍然是原源码下标系统，位置可以直接映射回去。
     */
    static char[] maskCode(String source) {
        char[] mask = source.toCharArray();
        // Stack of templateBraceDepth values recorded at each ${, so a } that returns to one of
        // those depths resumes template text even when templates nest inside expressions.
        Deque<Integer> templateExpressionDepths = new ArrayDeque<>();
        boolean inSingle = false;
        boolean inDouble = false;
        boolean inTemplate = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;
        // escaped 记录上一个字符是否为未被转义的反斜杠，用于判断引号是否真正结束字符串。
        boolean escaped = false;
        // Counts braces opened since the outermost ${; it stays 0 outside template expressions, so
        // ordinary braces are not tracked here.
        int templateBraceDepth = 0;
        for (int i = 0; i < mask.length; i++) {
            char c = mask[i];
            char next = i + 1 < mask.length ? mask[i + 1] : '\0';

            // The newline that ends a line comment is left unmasked so line-based scans still see
            // it.
            if (inLineComment) {
                if (c == '\n') {
                    inLineComment = false;
                } else {
                    mask[i] = ' ';
                }
                continue;
            }
            if (inBlockComment) {
                if (c == '*' && next == '/') {
                    mask[i] = ' ';
                    mask[i + 1] = ' ';
                    inBlockComment = false;
                    i++;
                } else if (c != '\n' && c != '\r') {
                    mask[i] = ' ';
                }
                continue;
            }
            if (inSingle || inDouble) {
                // end is computed from the escape state of the previous character, before escaped
                // is updated; in 'a\\' the second backslash resets escaped to false, so the quote
                // after it closes the string.
                boolean end = !escaped && ((inSingle && c == '\'') || (inDouble && c == '"'));
                if (c != '\n' && c != '\r') {
                    mask[i] = ' ';
                }
                escaped = !escaped && c == '\\';
                if (end) {
                    inSingle = false;
                    inDouble = false;
                    escaped = false;
                }
                continue;
            }
            if (inTemplate) {
                // Only the $ is blanked; i++ skips the {, which stays visible in the mask so the
                // expression inside ${ } is scanned as ordinary code.
                if (!escaped && c == '$' && next == '{') {
                    mask[i] = ' ';
                    // Example a${ {x:1} }b: ${ pushes depth 1, the inner { raises it to 2, its }
                    // drops it to 1, and the next } matches the pushed 1, pops it and resumes
                    // template text.
                    templateBraceDepth++;
                    templateExpressionDepths.push(templateBraceDepth);
                    inTemplate = false;
                    i++;
                    continue;
                }
                boolean end = !escaped && c == '`';
                // Backticks themselves stay unmasked; only the template text between them is
                // blanked.
                if (!end && c != '\n' && c != '\r') {
                    mask[i] = ' ';
                }
                escaped = !escaped && c == '\\';
                if (end) {
                    inTemplate = false;
                    escaped = false;
                }
                continue;
            }

            if (c == '/' && next == '/') {
                mask[i] = ' ';
                mask[i + 1] = ' ';
                inLineComment = true;
                i++;
            } else if (c == '/' && next == '*') {
                mask[i] = ' ';
                mask[i + 1] = ' ';
                inBlockComment = true;
                i++;
            } else if (c == '\'') {
                mask[i] = ' ';
                inSingle = true;
            } else if (c == '"') {
                mask[i] = ' ';
                inDouble = true;
            } else if (c == '`') {
                inTemplate = true;
                escaped = false;
            } else if (templateBraceDepth > 0 && c == '{') {
                templateBraceDepth++;
            } else if (templateBraceDepth > 0 && c == '}') {
                Integer expressionDepth = templateExpressionDepths.peek();
                if (expressionDepth != null && templateBraceDepth == expressionDepth) {
                    templateExpressionDepths.pop();
                    templateBraceDepth--;
                    inTemplate = true;
                    escaped = false;
                } else {
                    templateBraceDepth--;
                }
            }
        }
        return mask;
    }

    /** 用空格覆盖范围内非换行字符。 */
    static void blankRange(StringBuilder out, int start, int end) {
        // start is clamped to 0 and end to the builder length; line breaks are kept so positions
        // and line structure are unchanged.
        for (int i = Math.max(0, start); i < end && i < out.length(); i++) {
            char c = out.charAt(i);
            if (c != '\n' && c != '\r') {
                out.setCharAt(i, ' ');
            }
        }
    }

    /** mask 上 index 之前是语句起点吗？换行、分号或块括号都视为边界。 */
    static boolean isStatementBoundaryBefore(char[] mask, int index) {
        // Index 0, or only whitespace before index, counts as a boundary. In "x;\n  foo" the scan
        // from foo reaches '\n' and returns true, while in "a + foo" it hits '+' and returns
        // false.
        if (index <= 0) {
            return true;
        }
        for (int i = index - 1; i >= 0; i--) {
            char c = mask[i];
            if (c == '\n' || c == '\r') {
                return true;
            }
            if (!Character.isWhitespace(c)) {
                return c == ';' || c == '{' || c == '}';
            }
        }
        return true;
    }

    /** 向前寻找当前位置所在块的开括号，嵌套闭括号会配平。 */
    static int findEnclosingOpeningBrace(char[] mask, int index) {
        int depth = 0;
        // The scan starts at index - 1, so a brace at index itself is not treated as the enclosing
        // one; -1 means index is at top level.
        for (int i = index - 1; i >= 0; i--) {
            if (mask[i] == '}') {
                depth++;
            } else if (mask[i] == '{') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }

    /** 判断 { 是否属于 class 体。它不尝试解析所有 TS 语法，只关注 class 定义头。 */
    static boolean isClassBodyOpeningBrace(char[] mask, int brace) {
        // The head is searched back to the previous ;, { or } rather than the previous newline, so
        // a class header split over several lines, such as "export class A\n  extends B {", still
        // matches.
        int start = previousBlockStatementBoundary(mask, brace - 1);
        for (int i = start; i < brace; i++) {
            if (matchesKeyword(mask, i, "class")) {
                return true;
            }
        }
        return false;
    }

    private static int previousBlockStatementBoundary(char[] mask, int index) {
        for (int i = index; i >= 0; i--) {
            char c = mask[i];
            if (c == ';' || c == '{' || c == '}') {
                return i + 1;
            }
        }
        return 0;
    }

    /** 返回语句边界后的下一个下标；没有换行、分号或块边界时返回 0。 */
    static int previousStatementBoundary(char[] mask, int index) {
        // Unlike previousBlockStatementBoundary this also stops at '\n' (but not at '\r');
        // mask[index] itself is checked, so a boundary exactly at index yields index + 1.
        for (int i = index; i >= 0; i--) {
            char c = mask[i];
            if (c == ';' || c == '{' || c == '}' || c == '\n') {
                return i + 1;
            }
        }
        return 0;
    }

    /** 从 index 所在行向前定位该行第一个字符。 */
    static int previousLineStart(char[] mask, int index) {
        // mask[index] is included, so if it is '\n' the result is index + 1.
        for (int i = index; i >= 0; i--) {
            if (mask[i] == '\n') {
                return i + 1;
            }
        }
        return 0;
    }

    /** 向后跳过 mask 中的空白。 */
    static int skipWhitespace(char[] mask, int index) {
        // Returns mask.length when only whitespace remains.
        while (index < mask.length && Character.isWhitespace(mask[index])) {
            index++;
        }
        return index;
    }

    /** 向前寻找不是空白的下标；找不到时返回 -1。 */
    static int previousNonWhitespace(char[] mask, int index) {
        while (index >= 0 && Character.isWhitespace(mask[index])) {
            index--;
        }
        return index;
    }

    /** 从 index 向后跳过空白并返回第一个非空白下标。 */
    static int nextNonWhitespace(char[] mask, int index) {
        // Behaves exactly like skipWhitespace.
        while (index < mask.length && Character.isWhitespace(mask[index])) {
            index++;
        }
        return index;
    }

    /** 判断关键字两侧是否没有 identifier part，避免把 awaitFoo 当作 await。 */
    static boolean matchesKeyword(char[] mask, int index, String keyword) {
        // Comparing against the mask means keyword text inside strings or comments has already
        // become spaces and cannot match. In "(await x" the neighbours are '(' and ' ', so await
        // matches; in "awaitFoo" the following 'F' rejects it.
        if (index < 0 || index + keyword.length() > mask.length) {
            return false;
        }
        for (int i = 0; i < keyword.length(); i++) {
            if (mask[index + i] != keyword.charAt(i)) {
                return false;
            }
        }
        int before = index - 1;
        int after = index + keyword.length();
        return (before < 0 || !isIdentifierPart(mask[before]))
                && (after >= mask.length || !isIdentifierPart(mask[after]));
    }

    /** 判断 mask 中以 index 为最后一个字符的位置是否正好是一个关键字。 */
    static boolean matchesKeywordEndingAt(char[] mask, int index, String keyword) {
        // Example: index 4 with "await" gives start 0.
        int start = index - keyword.length() + 1;
        return matchesKeyword(mask, start, keyword);
    }

    /** 判断 mask 在 index 开始的位置是否正好是某个短句法符号。 */
    static boolean startsWith(char[] mask, int index, String value) {
        // Unlike matchesKeyword, no identifier boundary is checked, so this suits punctuation such
        // as "=>".
        if (index < 0 || index + value.length() > mask.length) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (mask[index + i] != value.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** 从 start 读取一个 identifier；非法 identifier 起点时返回 start 本身。 */
    static int readIdentifier(char[] mask, int start) {
        // Returns the exclusive end, so the identifier length is result - start; a digit or symbol
        // at start yields 0 length.
        int i = start;
        if (i < mask.length && isIdentifierStart(mask[i])) {
            i++;
            while (i < mask.length && isIdentifierPart(mask[i])) {
                i++;
            }
        }
        return i;
    }

    static boolean isIdentifierStart(char c) {
        return c == '_' || c == '$' || Character.isLetter(c);
    }

    static boolean isIdentifierPart(char c) {
        return c == '_' || c == '$' || Character.isLetterOrDigit(c);
    }

    /** 判断 c 是否能开始类型节点。注意这只是类型头开启符号，不保证整个类型合法。 */
    static boolean isTypeStart(char c) {
        // Only the first character is examined.
        return isIdentifierStart(c) || c == '{' || c == '[' || c == '('
                || c == '\'' || c == '"' || c == '?' || c == '|';
    }

    /**
     * 在同一字符类别上找到匹配闭括号。mask 可让结构 token 检查跳过字符串和注释。
     */
    static int findMatching(char[] mask, int start, char open, char close) {
        // start should be at the open character. Nesting is balanced by depth: in "(a(b))" from 0
        // the inner ) brings depth to 1 and the outer one to 0, returning 5. The result is -1 when
        // the close is never found.
        int depth = 0;
        for (int i = start; i < mask.length; i++) {
            if (mask[i] == open) {
                depth++;
            } else if (mask[i] == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 从 close 向前找到匹配 ( 的 mask 位置。 */
    static int findOpeningParen(char[] mask, int close) {
        int depth = 0;
        // close itself is included, so it should point at the ')' being matched.
        for (int i = close; i >= 0; i--) {
            if (mask[i] == ')') {
                depth++;
            } else if (mask[i] == '(') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 从 index 向前寻找未闭合的最近 ( ；遇到同层语句/块边界或换行时返回 -1。 */
    static int nearestOpeningParen(char[] mask, int index) {
        int depth = 0;
        // For "foo(a, b" with index at b, the scan meets '(' at depth 0 and returns its index; a
        // ';', brace or newline at depth 0 ends the search first.
        for (int i = index; i >= 0; i--) {
            if (mask[i] == ')') {
                depth++;
            } else if (mask[i] == '(') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (depth == 0 && (mask[i] == ';' || mask[i] == '{' || mask[i] == '}' || mask[i] == '\n')) {
                return -1;
            }
        }
        return -1;
    }

    /** 从 start 的 < 找匹配 > ；遇到同层语句/块边界时停止。 */
    static int findMatchingAngle(char[] mask, int start) {
        int depth = 0;
        for (int i = start; i < mask.length; i++) {
            if (mask[i] == '<') {
                depth++;
            } else if (mask[i] == '>') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            } else if (depth == 1 && (mask[i] == ';' || mask[i] == '\n' || mask[i] == '{' || mask[i] == '}')) {
                return -1;
            }
        }
        return -1;
    }

    /** 找到 start 所在语句的结束位置。它是近似算法。 */
    static int findStatementEnd(char[] mask, int start) {
        int i = start;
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
            } else if (c == '{') {
                depthBrace++;
            } else if (c == '}' && depthBrace > 0) {
                depthBrace--;
            } else if (c == '<' && findMatchingAngle(mask, i) >= 0) {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (depthParen == 0 && depthBracket == 0 && depthBrace == 0 && depthAngle == 0) {
                if (c == ';' || c == '\n') {
                    return i + 1;
                }
            }
            i++;
        }
        return i;
    }

    /** 在同层结构中查找第一个 first/second 边界，例如对象属性的冒号或逗号。 */
    static int findNextTopLevel(char[] mask, int start, char first, char second) {
        // Braces are not tracked here, and every '<' raises depthAngle. For "a: Map<K, V>, b" with
        // ':' and ',' the result is the index of the colon.
        int depthParen = 0;
        int depthBracket = 0;
        int depthAngle = 0;
        for (int i = start; i < mask.length; i++) {
            char c = mask[i];
            if (c == '(') {
                depthParen++;
            } else if (c == ')' && depthParen > 0) {
                depthParen--;
            } else if (c == '[') {
                depthBracket++;
            } else if (c == ']' && depthBracket > 0) {
                depthBracket--;
            } else if (c == '<') {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (depthParen == 0 && depthBracket == 0 && depthAngle == 0 && (c == first || c == second)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 按顶层分隔符切分类型或表达式列表，跳过括号、尖括号和字符串内容。
     */
    static List<String> splitTopLevel(String value, char delimiter) {
        // The mask hides delimiters inside strings and comments, while the parts are cut from the
        // original value so literal text survives.
        char[] mask = maskCode(value);
        List<String> parts = new ArrayList<>();
        int start = 0;
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int depthAngle = 0;
        for (int i = 0; i < mask.length; i++) {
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
            } else if (c == '<' && findMatchingAngle(mask, i) >= 0) {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (c == delimiter && depthParen == 0 && depthBracket == 0
                    && depthBrace == 0 && depthAngle == 0) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is always added, so an empty value gives one empty string and a trailing
        // delimiter gives an empty last part. For "A<B, C>, D" split on ',' the parts are "A<B,
        // C>" and " D"; parts are not trimmed.
        parts.add(value.substring(start));
        return parts;
    }

    /** 在 mask 维度找到第一个顶层 target 字符并返回原值下标；找不到返回 -1。 */
    static int findTopLevel(String value, char target) {
        char[] mask = maskCode(value);
        int depthParen = 0;
        int depthBracket = 0;
        int depthBrace = 0;
        int depthAngle = 0;
        for (int i = 0; i < mask.length; i++) {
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
            } else if (c == '<') {
                depthAngle++;
            } else if (c == '>' && depthAngle > 0) {
                depthAngle--;
            } else if (c == target && depthParen == 0 && depthBracket == 0
                    && depthBrace == 0 && depthAngle == 0) {
                return i;
            }
        }
        return -1;
    }

    /** 去掉第一个位于遮罩区域内的 // 及其后内容。 */
    static String stripLineComments(String value) {
        char[] mask = maskCode(value);
        for (int i = 0; i + 1 < value.length(); i++) {
            if (value.charAt(i) == '/' && value.charAt(i + 1) == '/' && mask[i] == ' ' && mask[i + 1] == ' '
                    && maskCode(value.substring(0, i) + "a")[i] == 'a') {
                return value.substring(0, i);
            }
        }
        return value;
    }
}
