/*
 * Pins down the messages built by TypeScriptErrorReporter's factory methods. Each message has a
 * fixed prefix naming the phase, bracketed tags such as source, module, requester and module
 * chain, an optional "at line/column" part and the cause's message. Transpile failures also carry
 * a numbered source excerpt with a caret. The Position tests show where a position comes from:
 * text in the cause, text in a nested cause, or a stack frame for the source file. They also show
 * how the excerpt is clipped at the ends of the source. The Context tests show which tags each
 * phase adds.
 */
package com.weldaza.tsmodify.typescript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class TypeScriptErrorReporterTest {
    /**
     * The expected messages join lines with the platform separator, even though SOURCE itself
     * breaks lines with \n.
     */
    private static final String NL = System.lineSeparator();
    private static final String SOURCE = "let a = 1;\nlet b = ;\nlet c = 3;";

    @Nested
    class Position {
        @Test
        void lineAndColumnTextGivesPositionExcerptAndCaret() {
            var cause = new RuntimeException("Expression expected at file:///a.ts:2:9");

            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", SOURCE, "SWC transpilation", cause);

            assertEquals("TS Modify error during SWC transpilation [source=a.ts] at line 2, column 9: "
                    + "Expression expected at file:///a.ts:2:9" + NL
                    + "     1 | let a = 1;" + NL
                    + "     2 | let b = ;" + NL
                    + "       |         ^" + NL
                    + "     3 | let c = 3;", failure.getMessage());
            assertEquals(2, failure.context().line());
            assertEquals(9, failure.context().column());
            assertSame(cause, failure.getCause());
        }

        @Test
        void lineAndColumnWordsInANestedCause() {
            // The position text is only in the inner cause, so the reporter has to search down the
            // cause chain to find it.
            var cause = new IllegalStateException("wrapped", new RuntimeException("boom on line 3, column 2"));

            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", SOURCE, "phase", cause);

            assertEquals(3, failure.context().line());
            assertEquals(2, failure.context().column());
            assertEquals("     2 | let b = ;" + NL + "     3 | let c = 3;" + NL + "       |  ^", failure.context().sourceExcerpt());
        }

        @Test
        void stackFrameOfTheSourceGivesALineWithoutColumn() {
            var cause = new RuntimeException("no position in the message");
            // The frame for other.ts comes first, yet the position is taken from the a.ts frame,
            // because that frame's file name matches the source name.
            cause.setStackTrace(new StackTraceElement[]{
                    new StackTraceElement("Other", "run", "other.ts", 9),
                    new StackTraceElement("Script", "run", "a.ts", 1)});

            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", SOURCE, "phase", cause);

            assertEquals("TS Modify error during phase [source=a.ts] at line 1: no position in the message" + NL
                    + "     1 | let a = 1;" + NL
                    + "     2 | let b = ;", failure.getMessage());
        }

        @Test
        void caretStopsOneAfterTheEndOfItsLine() {
            // The line "ab" has two characters, so column 40 is pulled back to column 3, one past
            // its end. That is two spaces after the bar.
            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", "ab", "phase", new RuntimeException("at 1:40"));

            assertEquals("     1 | ab" + NL + "       |   ^", failure.context().sourceExcerpt());
        }

        @Test
        void positionPastTheSourceKeepsThePositionButNoExcerpt() {
            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", "only", "phase", new RuntimeException("at 7:3"));

            assertEquals("TS Modify error during phase [source=a.ts] at line 7, column 3: at 7:3", failure.getMessage());
        }

        @Test
        void noPositionMeansNoLineAndNoExcerpt() {
            var failure = TypeScriptErrorReporter.transpileFailure("a.ts", SOURCE, "phase", new RuntimeException("plain"));

            // Without any position the message has no "at line" part, and the context's line is
            // the UNKNOWN_POSITION constant.
            assertEquals("TS Modify error during phase [source=a.ts]: plain", failure.getMessage());
            assertEquals(TypeScriptErrorContext.UNKNOWN_POSITION, failure.context().line());
        }
    }

    @Nested
    class Context {
        @Test
        void moduleExecutionNamesModuleAndChain() {
            // The module tag takes the first argument and the source tag the second. The chain
            // entries join with " -> " in list order.
            var failure = TypeScriptErrorReporter.moduleExecutionFailure("server_scripts:m.ts", "m.ts", "",
                    List.of("server_scripts:main.ts", "server_scripts:m.ts"), new RuntimeException("boom"));

            assertEquals("TS Modify error during module execution [source=m.ts] [module=server_scripts:m.ts] "
                    + "[module-chain=server_scripts:main.ts -> server_scripts:m.ts]: boom", failure.getMessage());
        }

        @Test
        void moduleResolutionNamesDomainSpecifierAndRequester() {
            var failure = TypeScriptErrorReporter.moduleResolutionFailure("server", "server_scripts:main.ts", "lodash",
                    new IllegalArgumentException("Unsupported bare TypeScript module specifier"));

            // The domain goes in parentheses after the phase name. With no chain passed in, the
            // module chain holds just the requester.
            assertEquals("TS Modify error during module resolution (server) [source=server_scripts:main.ts] [module=lodash] "
                    + "[requester=server_scripts:main.ts] [module-chain=server_scripts:main.ts]: "
                    + "Unsupported bare TypeScript module specifier", failure.getMessage());
        }

        @Test
        void eventFailureUsesTheListenerLine() {
            var failure = TypeScriptErrorReporter.eventFailure("server_scripts:a.ts", 12, new RuntimeException("boom"));

            // The int argument is the listener's line, reported without a column or excerpt.
            assertEquals("TS Modify error during KubeJS event callback [source=server_scripts:a.ts] at line 12: boom",
                    failure.getMessage());
        }

        @Test
        void projectFileAndScriptPreloadPhases() {
            // A cause with no message is reported by its simple class name. The expected text
            // builds the path with Path.of so that it uses the platform's separator.
            assertEquals("TS Modify error during project file processing [source=" + Path.of("src", "a.ts") + "]: IllegalStateException",
                    TypeScriptErrorReporter.projectFileFailure(Path.of("src", "a.ts"), new IllegalStateException()).getMessage());
            // The domain appears in parentheses, and the list argument shows nowhere in the
            // message.
            assertEquals("TS Modify error during script preload (server) [source=a.ts]: bad",
                    TypeScriptErrorReporter.scriptPreloadFailure("a.ts", "server", List.of("x"), new RuntimeException("bad")).getMessage());
        }
    }
}
