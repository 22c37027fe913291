/*
 * Immutable outcome for one project file: its source, where it was written, whether it was
 * transpiled or only copied, and any source map text.
 */
package com.weldaza.tsmodify.typescript.project;

import java.nio.file.Path;

public final class TypeScriptFileTranspileResult {

    private final Path sourcePath;
    private final Path outputPath;
    private final boolean transpiled;
    private final String sourceMap;

    /**
     * Package-private, so only code in this package creates results; sourceMap is null for copied
     * files and whenever no map was produced.
     */
    TypeScriptFileTranspileResult(Path sourcePath, Path outputPath, boolean transpiled, String sourceMap) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        this.transpiled = transpiled;
        this.sourceMap = sourceMap;
    }

    public Path sourcePath() {
        return sourcePath;
    }

    public Path outputPath() {
        return outputPath;
    }

    public boolean transpiled() {
        return transpiled;
    }

    public String sourceMap() {
        return sourceMap;
    }
}
