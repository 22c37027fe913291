package com.weldaza.tsmodify.kubejs.mixin;

import cpw.mods.modlauncher.TransformStore;
import cpw.mods.modlauncher.TransformingClassLoader;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers one {@link KubeJsMixinClassTransformer} per target class with the running ModLauncher.
 */
final class ModLauncherMixinTransformerInstaller {
    /**
     * Guarded by the lock on install. It records each target class name that has a transformer,
     * for the life of the JVM.
     */
    private static final Set<String> INSTALLED_TARGETS = new HashSet<>();

    private ModLauncherMixinTransformerInstaller() {
    }

    /**
     * The loaded-class check runs before the duplicate check, so registering against an already
     * loaded target throws even if its transformer exists.
     */
    static synchronized void install(String targetClass) {
        // The game's classes load through the transforming loader, the context loader of the thread running the scripts.
        if (Thread.currentThread().getContextClassLoader() instanceof TransformingClassLoader loader
                && loader.isClassLoaded(targetClass)) {
            throw new IllegalStateException("KubeJS mixin target has already loaded; register hooks before class loading: " + targetClass);
        }
        if (INSTALLED_TARGETS.contains(targetClass)) {
            return;
        }
        TransformStore.addTransformer(new KubeJsMixinClassTransformer(targetClass));
        // The name is recorded only after addTransformer returns, so a failed install can be
        // retried.
        INSTALLED_TARGETS.add(targetClass);
    }
}
