package com.weldaza.tsmodify.probejs;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defensive ProbeJS metadata accessors.
 *
 * <p>Generic signatures are preferred, but when the runtime cannot resolve them the raw {@link Class} metadata is
 * returned instead and a warning is logged.</p>
 */
public final class ProbeJSTypeInfoResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger("TS Modify");

    private ProbeJSTypeInfoResolver() {
    }

    public static Type[] safeGenericInterfaces(Class<?> type) {
        try {
            return type.getGenericInterfaces();
        } catch (RuntimeException | LinkageError exception) {
            warnAboutRawFallback("interfaces", type, exception);
            return type.getInterfaces();
        }
    }

    public static Type safeGenericSuperclass(Class<?> type) {
        try {
            return type.getGenericSuperclass();
        } catch (RuntimeException | LinkageError exception) {
            warnAboutRawFallback("superclass", type, exception);
            // The raw fallback keeps the same null result as the generic call for interfaces,
            // primitives, void and Object.
            return type.getSuperclass();
        }
    }

    private static void warnAboutRawFallback(String relation, Class<?> type, Throwable throwable) {
        // Only the throwable's toString is logged, not its stack trace, so each fallback costs one
        // warning line.
        LOGGER.warn(
                "ProbeJS could not resolve generic {} for {}; using raw type metadata instead: {}",
                relation,
                type.getName(),
                throwable.toString()
        );
    }
}
