/*
 * Holds the outcome of one project run: results for processed files and the failures collected
 * when fail-fast is off.
 */
package com.weldaza.tsmodify.typescript.project;

import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeScriptProjectTranspileResult {

    private final List<TypeScriptFileTranspileResult> files;
    private final List<TypeScriptTranspileException> failures;

    TypeScriptProjectTranspileResult(List<TypeScriptFileTranspileResult> files,
                                     List<TypeScriptTranspileException> failures) {
        // Both lists are copied into read-only lists, so later changes to the caller's lists do
        // not show through.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.failures = Collections.unmodifiableList(new ArrayList<>(failures));
    }

    public List<TypeScriptFileTranspileResult> files() {
        return files;
    }

    public List<TypeScriptTranspileException> failures() {
        return failures;
    }

    /**
     * Success just means no failures were recorded; a project with no files counts as successful.
     */
    public boolean successful() {
        return failures.isEmpty();
    }

    /**
     * Counts only transpiled TypeScript outputs; copied files appear in files() but are not
     * counted here.
     */
    public long transpiledFileCount() {
        return files.stream().filter(TypeScriptFileTranspileResult::transpiled).count();
    }
}
