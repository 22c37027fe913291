package com.weldaza.tsmodify.typescript;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts low-level module loader failures into clear pack-facing TypeScript exceptions.
 *
 * The reporter recognizes `line:column` text, line and column wording, and stack frames of the source file.
 * Each diagnostic exposes the failing logical phase, module context, and position when one is known.
 *
 * The raw failure is retained as the cause and is also appended to the readable message.
 */
public final class TypeScriptErrorReporter {
    private static final Pattern LINE_COLUMN_PATTERN = Pattern.compile("(?<!\\d)(\\d{1,6}):(\\d{1,6})(?!\\d)");
    private static final Pattern LINE_COLUMN_WORDS_PATTERN = Pattern.compile(
            "(?i)\\bline\\s*[=:]?\\s*(\\d+)(?:\\s*[,;:]\\s*|\\s+)(?:column|col)\\s*[=:]?\\s*(\\d+)"
    );
    /**
     * One line on each side of the failing line, so an excerpt is at most three lines.
     */
    private static final int CONTEXT_RADIUS = 1;
    /**
     * Longer lines are cut to this many characters and then suffixed with "...".
     */
    private static final int MAX_SOURCE_LINE_LENGTH = 180;

    private TypeScriptErrorReporter() {
    }

    /**
     * Reports a source-to-JavaScript transpilation failure using the original TypeScript source as the excerpt.
     */
    public static TypeScriptTranspileException transpileFailure(String sourceName, String source, String phase,
                                                                Throwable cause) {
        return failure(phase, sourceName, "", "", source, List.of(), cause);
    }

    /**
     * Reports a script preload failure, using the given source lines as the excerpt.
     */
    public static TypeScriptTranspileException scriptPreloadFailure(String sourceName, String scriptType,
                                                                    List<String> sourceLines, Throwable cause) {
        String phase = "script preload";
        if (scriptType != null && !scriptType.isBlank()) {
            phase += " (" + scriptType + ")";
        }
        // The lines are joined with \n so that sourceExcerpt's split restores the same line
        // numbering.
        String source = sourceLines == null ? "" : String.join("\n", sourceLines);
        return failure(phase, sourceName, "", "", source, List.of(), cause);
    }

    /**
     * Reports a failure that occurred while executing one module.
     */
    public static TypeScriptTranspileException moduleExecutionFailure(String moduleId, String sourceName, String source,
                                                                      List<String> moduleChain, Throwable cause) {
        return failure("module execution", sourceName, moduleId, "", source, moduleChain, cause);
    }

    /**
     * Reports an import specifier that could not be resolved.
     */
    public static TypeScriptTranspileException moduleResolutionFailure(String domain, String requesterId,
                                                                       String specifier, Throwable cause) {
        // Placeholders keep the message naming something. The requester is used as the source
        // name, the requester id and the only chain entry, and the specifier is used as the module
        // id.
        String safeRequester = requesterId == null || requesterId.isBlank() ? "<unknown>" : requesterId;
        String safeSpecifier = specifier == null || specifier.isBlank() ? "<missing>" : specifier;
        String phase = "module resolution";
        if (domain != null && !domain.isBlank()) {
            phase += " (" + domain + ")";
        }
        // The source is empty, so resolution failures never carry an excerpt.
        return failure(phase, safeRequester, safeSpecifier, safeRequester, "", List.of(safeRequester), cause);
    }

    /**
     * Reports a failure while processing one project-directory entry.
     */
    public static TypeScriptTranspileException projectFileFailure(Path sourcePath, Throwable cause) {
        String sourceName = sourcePath == null ? "" : sourcePath.toString();
        return failure("project file processing", sourceName, "", "", "", List.of(), cause);
    }

    /**
     * Reports a runtime failure thrown by a registered KubeJS event callback.
     */
    public static TypeScriptTranspileException eventFailure(String sourceName, int line, Throwable cause) {
        // The line comes from the caller instead of the cause chain, and the column is always
        // unknown. A line below 1 is normalized to unknown by the context.
        return failureAt("KubeJS event callback", sourceName, "", "", "", List.of(),
                new Position(line, TypeScriptErrorContext.UNKNOWN_POSITION), cause);
    }

    private static TypeScriptTranspileException failure(String phase, String sourceName, String moduleId,
                                                        String requesterId, String source, List<String> moduleChain,
                                                        Throwable cause) {
        return failureAt(phase, sourceName, moduleId, requesterId, source, moduleChain,
                findPosition(cause, sourceName), cause);
    }

    private static TypeScriptTranspileException failureAt(String phase, String sourceName, String moduleId,
                                                          String requesterId, String source, List<String> moduleChain,
                                                          Position position, Throwable cause) {
        String excerpt = sourceExcerpt(source, position.line(), position.column());
        TypeScriptErrorContext context = new TypeScriptErrorContext(phase, sourceName, moduleId, requesterId,
                position.line(), position.column(), excerpt, moduleChain);
        // The message is rendered from the normalized context, so the position it shows is the
        // sentinel-adjusted one.
        return new TypeScriptTranspileException(format(context, cause), cause, context);
    }

    /**
     * Renders phase, identifiers, position, and preserves the underlying failure message.
     */
    private static String format(TypeScriptErrorContext context, Throwable cause) {
        StringBuilder message = new StringBuilder("TS Modify error during ")
                .append(context.phase().isBlank() ? "unknown phase" : context.phase());
        if (!context.sourceName().isBlank()) {
            message.append(" [source=").append(context.sourceName()).append(']');
        }
        if (!context.moduleId().isBlank()) {
            message.append(" [module=").append(context.moduleId()).append(']');
        }
        if (!context.requesterId().isBlank()) {
            message.append(" [requester=").append(context.requesterId()).append(']');
        }
        if (context.hasLocation()) {
            message.append(" at line ").append(context.line());
            // A column is printed only after a known line.
            if (context.column() != TypeScriptErrorContext.UNKNOWN_POSITION) {
                message.append(", column ").append(context.column());
            }
        }
        if (!context.moduleChain().isEmpty()) {
            message.append(" [module-chain=").append(String.join(" -> ", context.moduleChain())).append(']');
        }
        // A null or blank message falls back to the exception's simple class name, e.g.
        // "NullPointerException".
        String detail = cause == null ? "unknown failure" : cause.getMessage();
        if (detail == null || detail.isBlank()) {
            detail = cause == null ? "unknown failure" : cause.getClass().getSimpleName();
        }
        message.append(": ").append(detail);
        if (!context.sourceExcerpt().isBlank()) {
            message.append(System.lineSeparator()).append(context.sourceExcerpt());
        }
        return message.toString();
    }

    /**
     * Walks the cause chain; for each throwable tries the supported message formats, then stack frames whose file
     * name equals the source name.
     */
    private static Position findPosition(Throwable cause, String sourceName) {
        // The first throwable in the chain that yields any position wins, so a wrapper's message
        // takes precedence over its root cause.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null) {
                Matcher words = LINE_COLUMN_WORDS_PATTERN.matcher(message);
                if (words.find()) {
                    return new Position(parseInt(words.group(1)), parseInt(words.group(2)));
                }
                Matcher matcher = LINE_COLUMN_PATTERN.matcher(message);
                if (matcher.find()) {
                    return new Position(parseInt(matcher.group(1)), parseInt(matcher.group(2)));
                }
            }
            // Stack frames are searched only when a source name is known, and they give a line but
            // no column.
            if (sourceName != null && !sourceName.isBlank()) {
                for (StackTraceElement element : current.getStackTrace()) {
                    // Non-positive line numbers mark unknown or native frames and are skipped.
                    if (sourceName.equals(element.getFileName()) && element.getLineNumber() > 0) {
                        return new Position(element.getLineNumber(), TypeScriptErrorContext.UNKNOWN_POSITION);
                    }
                }
            }
        }
        return new Position(TypeScriptErrorContext.UNKNOWN_POSITION, TypeScriptErrorContext.UNKNOWN_POSITION);
    }

    /**
     * Returns up to three logical lines with one-based numbers and an optional column caret.
     */
    private static String sourceExcerpt(String source, int line, int column) {
        if (source == null || source.isEmpty() || line == TypeScriptErrorContext.UNKNOWN_POSITION) {
            return "";
        }
        String[] lines = source.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // A line past the end of the source yields no excerpt instead of failing.
        if (line > lines.length) {
            return "";
        }
        StringBuilder excerpt = new StringBuilder();
        int first = Math.max(1, line - CONTEXT_RADIUS);
        int last = Math.min(lines.length, line + CONTEXT_RADIUS);
        for (int current = first; current <= last; current++) {
            String text = lines[current - 1];
            if (text.length() > MAX_SOURCE_LINE_LENGTH) {
                text = text.substring(0, MAX_SOURCE_LINE_LENGTH) + "...";
            }
            // The "  %4d | " gutter is nine characters wide, the same as "       | ", so the caret
            // lines up for line numbers up to 9999.
            excerpt.append(String.format("  %4d | %s", current, text));
            if (current == line && column != TypeScriptErrorContext.UNKNOWN_POSITION) {
                // The caret is clamped to 1..length+1 of the possibly truncated text. Column 50 on
                // "abc" puts the caret at 4, just past the last character. Tabs count as one
                // column.
                int markerColumn = Math.max(1, Math.min(column, text.length() + 1));
                excerpt.append(System.lineSeparator())
                        .append("       | ")
                        .append(" ".repeat(markerColumn - 1))
                        .append('^');
            }
            // No separator follows the last line, so the excerpt never ends with a blank line.
            if (current < last) {
                excerpt.append(System.lineSeparator());
            }
        }
        return excerpt.toString();
    }

    /**
     * Parses a position token, returning the unknown-position sentinel on overflow.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return TypeScriptErrorContext.UNKNOWN_POSITION;
        }
    }

    /**
     * Parsed source coordinates before they are packaged with the source excerpt and context.
     */
    private record Position(int line, int column) {
    }
}
