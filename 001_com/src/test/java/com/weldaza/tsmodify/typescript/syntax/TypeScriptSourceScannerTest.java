/*
 * Checks the source scanner's masking and bracket-aware searches, plus one case of the
 * automatic-semicolon guard. maskCode returns a char array of the same length in which string,
 * comment and template text become spaces while line breaks and substitution code stay, and the
 * boundary searches take that mask so semicolons and brackets inside strings are not counted.
 * splitTopLevel and findTopLevel work on raw strings and skip delimiters nested in brackets, type
 * arguments or quotes.
 */
package com.weldaza.tsmodify.typescript.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class TypeScriptSourceScannerTest {
    /**
     * Holds a semicolon inside a string, a comment marker inside a string, a line comment with a
     * semicolon, a block comment with a brace and a template whose substitution contains an object
     * literal.
     */
    private static final String SOURCE = "const s = 'a;b' + \"c//d\"; // note; here\n"
            + "/* x { */ let t = `v ${ {k: 1}.k } w`; f(1, [2, 3]);";

    @Nested
    class Masking {
        @Test
        void blanksStringsCommentsAndTemplateTextInPlace() {
            // Quotes, comment text, template text and the $ become spaces, but backticks and the
            // braces and code of each substitution stay, one character for one.
            assertEquals("const s =       +       ;              \n"
                            + "          let t = `   { {k: 1}.k }  `; f(1, [2, 3]);",
                    new String(TypeScriptSourceScanner.maskCode(SOURCE)));
        }

        @Test
        void keepsLineBreaksAndSkipsEscapedQuotes() {
            // Line breaks inside the block comment and the template stay, and the escaped quote in
            // the last string does not end it, so all seven characters from the space before it to
            // its closing quote become spaces.
            assertEquals("a  \n  \n` \n `b       ",
                    new String(TypeScriptSourceScanner.maskCode("a/*\n*/\n`x\ny`b 'q\\'r'")));
        }
    }

    @Nested
    class Boundaries {
        @Test
        void statementEndsAfterTheFirstSemicolonOutsideStringsAndBrackets() {
            char[] mask = TypeScriptSourceScanner.maskCode(SOURCE);

            // The first statement ends one past the semicolon before the line comment; the
            // semicolon inside 'a;b' is masked out.
            assertEquals(SOURCE.indexOf("; //") + 1, TypeScriptSourceScanner.findStatementEnd(mask, 0));
            int call = SOURCE.indexOf("f(1");
            // The call's semicolon is the last character, so the end, one past it, equals the
            // source length despite the commas and brackets before it.
            assertEquals(SOURCE.length(), TypeScriptSourceScanner.findStatementEnd(mask, call));
        }

        @Test
        void statementEndsAtALineBreakOutsideBrackets() {
            // The line break inside call( ... ) is within brackets and does not end it; next() has
            // no terminator and runs to the end of input; let x = 1 ends just after its line
            // break.
            String source = "call(a,\n b);\nnext()";
            char[] mask = TypeScriptSourceScanner.maskCode(source);

            assertEquals(source.indexOf(';') + 1, TypeScriptSourceScanner.findStatementEnd(mask, 0));
            assertEquals(source.length(), TypeScriptSourceScanner.findStatementEnd(mask, source.indexOf("next")));
            assertEquals("let x = 1\n".length(), TypeScriptSourceScanner.findStatementEnd(TypeScriptSourceScanner.maskCode("let x = 1\nlet y"), 0));
        }

        @Test
        void matchingBracketSkipsBracketsInStrings() {
            String source = "f(a, ')', (b))";
            char[] mask = TypeScriptSourceScanner.maskCode(source);

            // From the ( at index 1 the ) inside the string is skipped, so the match is the final
            // character, and findOpeningParen walks back from there to index 1.
            assertEquals(source.length() - 1, TypeScriptSourceScanner.findMatching(mask, 1, '(', ')'));
            assertEquals(1, TypeScriptSourceScanner.findOpeningParen(mask, source.length() - 1));
        }
    }

    @Nested
    class TopLevelSplitting {
        @Test
        void splitsOnlyOnTopLevelDelimiters() {
            // Commas in calls, type arguments, arrays and strings stay inside their pieces, and
            // each piece keeps its leading whitespace.
            assertEquals(List.of("a", " f(b, c)", " Map<K, V>", " [d, e]", " 'x,y'"),
                    TypeScriptSourceScanner.splitTopLevel("a, f(b, c), Map<K, V>, [d, e], 'x,y'", ','));
            // Neither << nor a bare comparison < opens an angle bracket, so the split still
            // happens at the comma.
            assertEquals(List.of("A = 1 << 0", "\n B = i < n"), TypeScriptSourceScanner.splitTopLevel("A = 1 << 0,\n B = i < n", ','));
        }

        @Test
        void findsTheFirstTopLevelCharacter() {
            // The colon inside the parentheses is skipped, giving the one at index 7; inside
            // braces no colon is top level, so -1.
            assertEquals(7, TypeScriptSourceScanner.findTopLevel("(a: b) : c", ':'));
            assertEquals(-1, TypeScriptSourceScanner.findTopLevel("{a: 1}", ':'));
        }
    }

    @Nested
    class SemicolonGuard {
        @Test
        void elseIfHeaderKeepsItsBodyOnTheNextLine() {
            // Only (h)() gets a leading semicolon; (g)() is the body of the else if header on the
            // line before it and is left as it is.
            assertEquals("if (a) f()\nelse if (b)\n  (g)()\nelse if (c) g()\n;(h)()\n",
                    TypeScriptAutomaticSemicolonGuard.guard("if (a) f()\nelse if (b)\n  (g)()\nelse if (c) g()\n(h)()\n"));
        }
    }
}
