/*
 * Redirects the ScriptSource.readSource call in ScriptFileInfo.preload. The source lines are
 * always read as normal, and only files that TypeScriptTranspiler accepts are rewritten. When a
 * script type can be inferred, the lines go through TypeScriptModuleRegistry.preload with that
 * type, the pack namespace and the file name. Otherwise they go through a plain transpile. Any
 * RuntimeException from either path is rethrown as the failure that
 * TypeScriptErrorReporter.scriptPreloadFailure builds, carrying the file, the script type name and
 * the untranspiled lines. An IOException from reading propagates unchanged.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;

import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.IOException;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ScriptFileInfo.class, remap = false)
public abstract class ScriptFileInfoMixin {
    @Shadow @Final
    public String file;

    @Redirect(
            method = "preload",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/latvian/mods/kubejs/script/ScriptSource;readSource(Ldev/latvian/mods/kubejs/script/ScriptFileInfo;)Ljava/util/List;",
                    remap = false
            ),
            remap = false
    )
    private List<String> tsmodify$transpileTypeScript(ScriptSource source, ScriptFileInfo info) throws IOException {
        // The lines are read before the file check so that the error report below always has the
        // untranspiled source.
        var sourceLines = source.readSource(info);
        if (!TypeScriptTranspiler.isTranspilableTypeScriptFile(file)) {
            return sourceLines;
        }

        // Declared outside the try so the catch can name the type. It stays null if
        // inferScriptType itself throws, and the report then says "unknown".
        ScriptType scriptType = null;
        try {
            scriptType = TypeScriptModuleRegistry.inferScriptType(source, info);
            // A null script type means no module context could be inferred, so the file is
            // transpiled on its own without registry handling.
            if (scriptType == null) {
                return TypeScriptTranspiler.transpile(file, sourceLines);
            }
            return TypeScriptModuleRegistry.preload(scriptType, info.pack.namespace, file, sourceLines);
        } catch (RuntimeException exception) {
            throw TypeScriptErrorReporter.scriptPreloadFailure(
                    file,
                    scriptType == null ? "unknown" : scriptType.name,
                    sourceLines,
                    exception
            );
        }
    }
}
