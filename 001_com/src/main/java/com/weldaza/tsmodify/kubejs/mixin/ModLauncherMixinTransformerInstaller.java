package com.weldaza.tsmodify.kubejs.mixin;

import cpw.mods.modlauncher.TransformStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers one {@link KubeJsMixinClassTransformer} per target class with the running ModLauncher.
 */
final class ModLauncherMixinTransformerInstaller {
    private static final Set<String> INSTALLED_TARGETS = new HashSet<>();

    private ModLauncherMixinTransformerInstaller() {
    }

    static synchronized void install(String targetClass) {
        if (INSTALLED_TARGETS.contains(targetClass)) {
            return;
        }
        TransformStore.addTransformer(new KubeJsMixinClassTransformer(targetClass));
        INSTALLED_TARGETS.add(targetClass);
    }
}
