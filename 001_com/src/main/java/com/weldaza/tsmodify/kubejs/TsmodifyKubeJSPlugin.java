/*
 * Hooks TS Modify into KubeJS. At init it creates the shared scripts root under the KubeJS
 * directory. At binding time it exposes to scripts the fluid ingredient class, the primitive type
 * helpers, the TypeScript module runtime and the mixin API. On cache clear it resets the module
 * registry and the mixin rules.
 */
package com.weldaza.tsmodify.kubejs;

import com.weldaza.tsmodify.kubejs.fluid.FluidIngredientJS;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinApi;
import com.weldaza.tsmodify.kubejs.mixin.KubeJsMixinRuleRegistry;
import com.weldaza.tsmodify.kubejs.primitive.JavaPrimitiveTypes;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;
import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRuntime;
import com.weldaza.tsmodify.typescript.module.TypeScriptScriptDirectories;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

import java.io.IOException;

/// TS Modify's KubeJS integration plugin.
public class TsmodifyKubeJSPlugin extends KubeJSPlugin {
    @Override
    public void init() {
        try {
            TypeScriptScriptDirectories.ensureSharedScriptsRoot(KubeJSPaths.DIRECTORY);
        } catch (IOException exception) {
            KubeJS.LOGGER.error("Failed to create TS Modify shared script directory", exception);
        }
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        event.add("FluidIngredient", FluidIngredientJS.class);
        JavaPrimitiveTypes.registerBindings(event);
        // The runtime and the mixin API are built anew for each bindings event, each from that
        // event's script manager.
        event.add("__tsmodify_modules", new TypeScriptModuleRuntime(event.manager));
        event.add("KubeJSMixin", new KubeJsMixinApi(event.manager));
    }

    @Override
    public void registerTypeWrappers(ScriptType scriptType, TypeWrappers typeWrappers) {
        JavaPrimitiveTypes.registerTypeWrappers(typeWrappers);
    }

    @Override
    public void clearCaches() {
        TypeScriptModuleRegistry.clear();
        KubeJsMixinRuleRegistry.onKubeJsCacheClear();
    }
}
