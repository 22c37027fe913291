/*
 * Pairs a script type's name with its script root to key the module registry, and derives the
 * shared scripts directory beside that root.
 */
package com.weldaza.tsmodify.typescript.module;

import dev.latvian.mods.kubejs.script.ScriptType;

import java.nio.file.Path;

/**
 * Stable script-domain key used by the TypeScript module registry.
 */
public record TypeScriptScriptDomain(String name, Path root) {

    public static TypeScriptScriptDomain from(ScriptType scriptType) {
        return new TypeScriptScriptDomain(scriptType.name, scriptType.path);
    }

    public Path sharedRoot() {
        return TypeScriptScriptDirectories.sharedScriptsRootForDomain(root);
    }
}
