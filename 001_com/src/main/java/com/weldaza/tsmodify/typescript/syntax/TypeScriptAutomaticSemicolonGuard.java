/*
 * Inserts a ';' before any line that begins with '(' or '[' when the previous code line could end
 * a statement. It only does this outside any open parentheses or brackets, and only when the
 * previous line is not a control header such as "if (x)" or "else". It walks the masked source
 * line by line. Along the way it carries the last line that holds code and the running bracket
 * depths into the next line's decision.
 */
package com.weldaza.tsmodify.typescript.syntax;

/**
 * Repairs the JavaScript ASI hazard where a line starting with a parenthesized or array expression
 * is parsed as a continuation of the previous expression statement.
 */
public final class TypeScriptAutomaticSemicolonGuard {
	private TypeScriptAutomaticSemicolonGuard() {
	}

	public static String guard(String source) {
		StringBuilder out = new StringBuilder(source);
		// Mask positions are used directly as positions in out, shifted by offset, so the mask
		// must line up with source character for character.
		char[] mask = TypeScriptSourceScanner.maskCode(source);
		// Each insertion shifts later characters in out by one, so offset counts the semicolons
		// already added.
		int offset = 0;
		int previousCodeLineStart = -1;
		int previousCodeLineEnd = -1;
		// These stay -1 until the first code line, so canEndStatement rejects a hazard on the very
		// first code line and nothing is inserted there.
		int previousCodeIndex = -1;
		// The depths carry over between lines: inside an unclosed '(' or '[', a line break is not
		// a statement boundary.
		int depthParen = 0;
		int depthBracket = 0;

		int lineStart = 0;
		while (lineStart < mask.length) {
			int lineEnd = findLineEnd(mask, lineStart);
			int firstCode = firstNonWhitespace(mask, lineStart, lineEnd);

			if (firstCode < lineEnd
				&& isHazardStart(mask[firstCode])
				&& depthParen == 0
				&& depthBracket == 0
				&& canEndStatement(mask, previousCodeIndex)
				&& !isControlHead(mask, previousCodeLineStart, previousCodeLineEnd)) {
				// For example, "a = b\n(c)" becomes "a = b\n;(c)" because the last code character
				// 'b' can end a statement.
				out.insert(firstCode + offset, ';');
				offset++;
			}

			// Brackets are counted after the check, so a line's own brackets only affect later
			// lines. The decrements stop at zero so a stray closer cannot push a depth negative.
			for (int i = lineStart; i < lineEnd; i++) {
				if (mask[i] == '(') {
					depthParen++;
				} else if (mask[i] == ')' && depthParen > 0) {
					depthParen--;
				} else if (mask[i] == '[') {
					depthBracket++;
				} else if (mask[i] == ']' && depthBracket > 0) {
					depthBracket--;
				}
			}

			int lastCode = TypeScriptSourceScanner.previousNonWhitespace(mask, lineEnd - 1);
			// Lines with no code leave the previous-line data unchanged, so blank lines between
			// two statements are skipped over.
			if (lastCode >= lineStart) {
				previousCodeLineStart = lineStart;
				previousCodeLineEnd = lineEnd;
				previousCodeIndex = lastCode;
			}

			lineStart = nextLineStart(mask, lineEnd);
		}

		return out.toString();
	}

	private static int findLineEnd(char[] mask, int lineStart) {
		int lineEnd = lineStart;
		while (lineEnd < mask.length && mask[lineEnd] != '\n' && mask[lineEnd] != '\r') {
			lineEnd++;
		}

		return lineEnd;
	}

	private static int nextLineStart(char[] mask, int lineEnd) {
		if (lineEnd < mask.length && mask[lineEnd] == '\r'
			&& lineEnd + 1 < mask.length && mask[lineEnd + 1] == '\n') {
			// A "\r\n" pair counts as one break; at the end of input, mask.length is returned,
			// which ends the loop.
			return lineEnd + 2;
		}

		return lineEnd < mask.length ? lineEnd + 1 : lineEnd;
	}

	private static int firstNonWhitespace(char[] mask, int start, int end) {
		int cursor = start;
		while (cursor < end && Character.isWhitespace(mask[cursor])) {
			cursor++;
		}

		return cursor;
	}

	private static boolean isHazardStart(char c) {
		return c == '(' || c == '[';
	}

	private static boolean canEndStatement(char[] mask, int index) {
		if (index < 0) {
			return false;
		}

		char c = mask[index];
		// A previous line ending in an operator such as '+' or ',' fails here and continues into
		// the next line, so no semicolon is added.
		return TypeScriptSourceScanner.isIdentifierPart(c)
			|| c == ')'
			|| c == ']'
			|| c == '}';
	}

	private static boolean isControlHead(char[] mask, int start, int end) {
		if (start < 0 || end < 0) {
			return false;
		}

		int cursor = TypeScriptSourceScanner.skipWhitespace(mask, start);
		// A leading '}' is skipped, so "} else" and "} while (c)" are still recognised.
		if (cursor < end && mask[cursor] == '}') {
			cursor = TypeScriptSourceScanner.skipWhitespace(mask, cursor + 1);
		}
		if (cursor >= end) {
			return false;
		}

		int afterKeyword = TypeScriptSourceScanner.readIdentifier(mask, cursor);
		int last = TypeScriptSourceScanner.previousNonWhitespace(mask, end - 1);
		if (last < cursor) {
			return false;
		}

		if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "else")) {
			int next = TypeScriptSourceScanner.skipWhitespace(mask, afterKeyword);
			if (next < last && TypeScriptSourceScanner.matchesKeyword(mask, next, "if")) {
				// "} else if (a)" counts only if the final ')' closes the paren right after "if";
				// in "else if (a) f()" it closes f's, so the line is not treated as a header.
				return mask[last] == ')' && TypeScriptSourceScanner.findOpeningParen(mask, last)
					== TypeScriptSourceScanner.skipWhitespace(mask, next + "if".length());
			}
		}

		if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "if")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "for")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "while")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "with")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "switch")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "catch")) {
			// For these keywords the line counts as a header only when its last code character is
			// ')'.
			return mask[last] == ')';
		}

		if (TypeScriptSourceScanner.matchesKeyword(mask, cursor, "else")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "do")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "try")
			|| TypeScriptSourceScanner.matchesKeyword(mask, cursor, "finally")) {
			// The keyword must be the last code on the line, so "else" alone matches but "else
			// f()" does not.
			return afterKeyword == last + 1;
		}

		return false;
	}
}
