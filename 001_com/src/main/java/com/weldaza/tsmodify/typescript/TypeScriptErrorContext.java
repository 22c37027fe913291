package com.weldaza.tsmodify.typescript;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Immutable structured diagnostic data attached to TypeScript pipeline failures.
 *
 * The context keeps both logical identifiers and the optional source excerpt.
 */
public record TypeScriptErrorContext(String phase, String sourceName, String moduleId, String requesterId, int line,
                                     int column, String sourceExcerpt, List<String> moduleChain) {
    /**
     * Sentinel used when no reliable source location is known.
     */
    public static final int UNKNOWN_POSITION = -1;

    /**
     * Normalizes the context into a stable value shared by every diagnostic layer.
     */
    public TypeScriptErrorContext {
        phase = normalize(phase);
        sourceName = normalize(sourceName);
        moduleId = normalize(moduleId);
        requesterId = normalize(requesterId);
        sourceExcerpt = normalize(sourceExcerpt);
        // A null chain becomes an empty list and null entries are dropped. The result is an
        // unmodifiable copy, so later changes to the caller's list are not seen.
        moduleChain = moduleChain == null
                ? List.of()
                : moduleChain.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
        // Positions are one-based. Zero and negative values collapse to the sentinel, so 0 and -5
        // both become -1.
        line = line < 1 ? UNKNOWN_POSITION : line;
        column = column < 1 ? UNKNOWN_POSITION : column;
    }

    /**
     * Reports whether the context identifies a source line instead of using the unknown-position sentinel.
     */
    public boolean hasLocation() {
        // Only the line is checked. A known line with an unknown column still counts as located,
        // but a column without a line does not.
        return line != UNKNOWN_POSITION;
    }

    /**
     * Replaces nulls with empty text for predictable rendering and comparisons.
     */
    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
