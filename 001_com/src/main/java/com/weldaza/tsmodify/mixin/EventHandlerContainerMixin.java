/*
 * Redirects the EventResult.Type.exit call inside EventHandlerContainer.handle. When the exit
 * value is a Throwable, it is replaced by the failure that TypeScriptErrorReporter.eventFailure
 * builds from this container's source and line, so the reported error carries where the listener
 * was registered. Any other value is passed to exit unchanged.
 */
package com.weldaza.tsmodify.mixin;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;

import dev.latvian.mods.kubejs.event.EventExit;
import dev.latvian.mods.kubejs.event.EventHandlerContainer;
import dev.latvian.mods.kubejs.event.EventResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = EventHandlerContainer.class, remap = false)
public abstract class EventHandlerContainerMixin {
    /**
     * Shadowed fields of the container, read only to label a failure with its script location.
     */
    @Shadow @Final
    public String source;
    @Shadow @Final
    public int line;

    @Redirect(
            method = "handle",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/latvian/mods/kubejs/event/EventResult$Type;exit(Ljava/lang/Object;)Ldev/latvian/mods/kubejs/event/EventExit;",
                    remap = false
            ),
            remap = false
    )
    private EventExit tsmodify$addListenerSource(EventResult.Type type, Object value) {
        if (value instanceof Throwable t) {
            value = TypeScriptErrorReporter.eventFailure(source, line, t);
        }
        return type.exit(value);
    }
}
