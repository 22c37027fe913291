package com.weldaza.tsmodify.typescript;

/**
 * Error raised when TypeScript-like source cannot be transpiled successfully.
 * Instances may be enriched with a {@link TypeScriptErrorContext} while retaining the original low-level cause.
 */
public class TypeScriptTranspileException extends RuntimeException {
    /**
     * Null for the one- and two-argument constructors. Only the three-argument form sets it, and
     * it does not reject a null context.
     */
    private final TypeScriptErrorContext context;

    /**
     * Creates an exception with a display message and no underlying cause or structured context.
     */
    public TypeScriptTranspileException(String message) {
        super(message);
        this.context = null;
    }

    /**
     * Creates an exception with a display message and preserves the low-level failure as its cause.
     */
    public TypeScriptTranspileException(String message, Throwable cause) {
        super(message, cause);
        this.context = null;
    }

    /**
     * Creates an exception with a display message, original cause, and structured diagnostic metadata.
     */
    public TypeScriptTranspileException(String message, Throwable cause, TypeScriptErrorContext context) {
        super(message, cause);
        this.context = context;
    }

    /**
     * Returns structured diagnostic metadata, or {@code null} when the factory did not provide context.
     */
    public TypeScriptErrorContext context() {
        // Callers must null-check the result, since exceptions built without context return null
        // here.
        return context;
    }
}
