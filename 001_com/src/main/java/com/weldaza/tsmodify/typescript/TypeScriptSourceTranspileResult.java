package com.weldaza.tsmodify.typescript;

/**
 * Emitted JavaScript source and optional source map returned by the transpiler.
 */
public final class TypeScriptSourceTranspileResult {
    private final String code;
    private final String sourceMap;
    private final boolean legacyFallback;

    /**
     * Package-only constructor keeps transpiler service details inside the TypeScript package.
     */
    TypeScriptSourceTranspileResult(String code, String sourceMap, boolean legacyFallback) {
        // Values are stored without null checks, and the accessors return exactly what the
        // transpiler passed in.
        this.code = code;
        this.sourceMap = sourceMap;
        this.legacyFallback = legacyFallback;
    }

    /**
     * Emitted JavaScript text.
     */
    public String code() {
        return this.code;
    }

    /**
     * Emitted source-map JSON, if any.
     */
    public String sourceMap() {
        return this.sourceMap;
    }

    /**
     * True when the legacy fallback produced this result.
     */
    public boolean legacyFallback() {
        return this.legacyFallback;
    }
}
