/*
 * Two redirects in ProbeJS's ClassInfo replace its direct calls to Class.getGenericInterfaces and
 * Class.getGenericSuperclass with ProbeJSTypeInfoResolver methods that receive the same Class.
 * Because of @Pseudo and require = 0 on both, loading goes on without error when ProbeJS or either
 * method is absent.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.probejs.ProbeJSTypeInfoResolver;

import java.lang.reflect.Type;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes ProbeJS's generic interface and superclass lookups through safe resolver methods.
 */
@Pseudo
@Mixin(targets = "com.probejs.jdoc.java.ClassInfo", remap = false)
public abstract class ProbeJSClassInfoMixin {
    @Redirect(
            method = "getInterfaceTypes",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/Class;getGenericInterfaces()[Ljava/lang/reflect/Type;"
            ),
            require = 0,
            remap = false
    )
    private Type[] tsmodify$safeGenericInterfaces(Class<?> clazz) {
        return ProbeJSTypeInfoResolver.safeGenericInterfaces(clazz);
    }

    @Redirect(
            method = "getSuperClassType",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/Class;getGenericSuperclass()Ljava/lang/reflect/Type;"
            ),
            require = 0,
            remap = false
    )
    private Type tsmodify$safeGenericSuperclass(Class<?> clazz) {
        return ProbeJSTypeInfoResolver.safeGenericSuperclass(clazz);
    }
}
