/*
 * Locates, and on request creates, the shared_scripts directory that sits beside script roots.
 */
package com.weldaza.tsmodify.typescript.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class TypeScriptScriptDirectories {

    public static final String SHARED_SCRIPTS = "shared_scripts";

    private TypeScriptScriptDirectories() {
    }

    public static Path sharedScriptsRoot(Path kubeJsRoot) {
        return kubeJsRoot.resolve(SHARED_SCRIPTS);
    }

    /**
     * Uses the script root's parent, so a/scripts gives a/shared_scripts; a root with no parent
     * gets shared_scripts inside itself.
     */
    public static Path sharedScriptsRootForDomain(Path scriptRoot) {
        Path parent = scriptRoot.getParent();
        return sharedScriptsRoot(parent == null ? scriptRoot : parent);
    }

    /**
     * createDirectories also succeeds when the directory already exists.
     */
    public static Path ensureSharedScriptsRoot(Path kubeJsRoot) throws IOException {
        Path sharedRoot = sharedScriptsRoot(kubeJsRoot);
        Files.createDirectories(sharedRoot);
        return sharedRoot;
    }
}
