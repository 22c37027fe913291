/*
 * Runs CommonJS-style modules by module ID within one script domain, sharing one Rhino context and
 * top-level scope. require resolves a specifier through TypeScriptModuleRegistry and requireSelf
 * takes an ID directly; both reach load, which compiles the registered source into a factory
 * taking require, exports and module, calls it and caches the resulting exports per ID. A module's
 * cache entry is stored before its body runs, so a cyclic require gets the partly filled exports
 * object instead of recursing. executionStack records the chain of IDs being loaded so that
 * failures can report it.
 */
package com.weldaza.tsmodify.typescript.module;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;
import com.weldaza.tsmodify.typescript.rhino.RhinoScriptCompilationCache;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Function;
import dev.latvian.mods.rhino.NativeObject;
import dev.latvian.mods.rhino.Scriptable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CommonJS require graph executed over module IDs.
 */
public final class TypeScriptModuleRuntime {

    private final TypeScriptScriptDomain domain;
    private final Context context;
    private final Scriptable topLevelScope;

    /**
     * Module ID to its execution; an entry is added before the module body runs and removed if
     * loading throws, so a later require retries a failed module.
     */
    private final Map<String, ModuleExecution> executions;
    /**
     * IDs currently being loaded, outermost first; a copy goes into each execution error report to
     * show the require chain.
     */
    private final Deque<String> executionStack;
    /**
     * Handed to every RequireFunction; when true, that function keeps all earlier specifier
     * resolutions in a map instead of only the most recent one.
     */
    private final boolean retainResolvedModuleIds;

    /**
     * All public constructors retain resolved IDs; only the package-private constructor can switch
     * that off.
     */
    public TypeScriptModuleRuntime(ScriptManager manager) {
        this(TypeScriptScriptDomain.from(manager.scriptType), manager.context, manager.topLevelScope, true);
    }

    public TypeScriptModuleRuntime(ScriptType scriptType, Context context, Scriptable topLevelScope) {
        this(TypeScriptScriptDomain.from(scriptType), context, topLevelScope, true);
    }

    public TypeScriptModuleRuntime(TypeScriptScriptDomain domain, Context context, Scriptable topLevelScope) {
        this(domain, context, topLevelScope, true);
    }

    TypeScriptModuleRuntime(TypeScriptScriptDomain domain,
                            Context context,
                            Scriptable topLevelScope,
                            boolean retainResolvedModuleIds) {
        this.domain = domain;
        this.context = context;
        this.topLevelScope = topLevelScope;
        this.retainResolvedModuleIds = retainResolvedModuleIds;
        this.executions = new HashMap<>();
        this.executionStack = new ArrayDeque<>();
    }

    /**
     * Loads by module ID without resolution; a scopeArg that is not a Scriptable falls back to the
     * top-level scope.
     */
    public Object requireSelf(String moduleId, Object scopeArg) {
        return load(moduleId, toScope(scopeArg));
    }

    public Object require(String specifier, String requesterId, Object scopeArg) {
        String moduleId = resolveModuleId(specifier, requesterId);
        return load(moduleId, toScope(scopeArg));
    }

    /**
     * Any runtime failure from the registry is rewrapped with the domain name, requester and
     * specifier for reporting.
     */
    private String resolveModuleId(String specifier, String requesterId) {
        try {
            return TypeScriptModuleRegistry.resolve(domain, requesterId, specifier);
        } catch (RuntimeException failure) {
            throw TypeScriptErrorReporter.moduleResolutionFailure(domain.name(), requesterId, specifier, failure);
        }
    }

    private Object load(String moduleId, Scriptable scope) {
        // A null or blank ID is rejected before the cache is consulted, and reported with
        // placeholder names and an empty require chain.
        if (moduleId == null || moduleId.isBlank()) {
            throw TypeScriptErrorReporter.moduleExecutionFailure("<missing>",
                    "<unknown>",
                    "",
                    List.of(),
                    new IllegalArgumentException("Cannot load a TypeScript module without an ID"));
        }

        // An entry is returned even while its module is still executing, which happens on a cyclic
        // require; the caller then sees exports as they stand so far.
        ModuleExecution existing = executions.get(moduleId);
        if (existing != null) {
            return existing.exports;
        }

        // Pushed before the try so the finally block always pops it, even when getSource throws.
        executionStack.addLast(moduleId);
        TypeScriptModuleRegistry.ModuleSource source = null;
        try {
            source = TypeScriptModuleRegistry.getSource(domain, moduleId);
            if (source == null) {
                throw new TypeScriptTranspileException("TypeScript module '" + moduleId + "' is not registered");
            }

            // Both objects are parented to the caller's scope, and module.exports starts out as
            // this same exports object.
            NativeObject exports = new NativeObject(context);
            exports.setParentScope(scope);

            NativeObject module = new NativeObject(context);
            module.setParentScope(scope);
            module.put(context, "exports", module, exports);

            // Registered before compiling and calling, which is what lets a cyclic require return
            // this exports object.
            ModuleExecution execution = new ModuleExecution(exports);
            executions.put(moduleId, execution);

            Function factory = compileFactory(moduleId, source, scope);
            Object[] callArgs = new Object[]{
                    new RequireFunction(this, moduleId, scope, retainResolvedModuleIds),
                    exports,
                    module
            };
            // The factory runs with exports as its this value, as CommonJS modules expect.
            factory.call(context, scope, exports, callArgs);

            // A module that reassigns module.exports wins; if the property was deleted
            // (NOT_FOUND), the original exports object is used.
            Object moduleExports = module.get(context, "exports", module);
            execution.exports = moduleExports == Scriptable.NOT_FOUND ? exports : moduleExports;
            execution.loaded = true;
            return execution.exports;
        } catch (RuntimeException e) {
            // Only this module's entry is dropped; modules it required successfully stay cached.
            // The stack copy below still contains this ID because finally runs afterwards.
            executions.remove(moduleId);
            throw TypeScriptErrorReporter.moduleExecutionFailure(moduleId,
                    source == null ? moduleId : source.sourceName(),
                    source == null ? "" : source.body(),
                    List.copyOf(executionStack),
                    e);
        } finally {
            executionStack.removeLast();
        }
    }

    /**
     * The body is wrapped in a parenthesised function expression so evaluating it yields the
     * function value; any other result is reported as a compile failure.
     */
    private Function compileFactory(String moduleId,
                                    TypeScriptModuleRegistry.ModuleSource source,
                                    Scriptable scope) {
        String factorySource = "(function(require, exports, module) {\n"
                + source.body()
                + "\n})";
        Object value = RhinoScriptCompilationCache.evaluate(context, scope, factorySource, source.sourceName(), 1, null);
        if (value instanceof Function function) {
            return function;
        }
        throw new TypeScriptTranspileException("TypeScript module '" + moduleId + "' did not compile to a function");
    }

    private Scriptable toScope(Object scopeArg) {
        return scopeArg instanceof Scriptable scriptable ? scriptable : topLevelScope;
    }

    /**
     * exports starts as the fresh exports object and is replaced by module.exports once the
     * factory returns; loaded is set only after that.
     */
    private static final class ModuleExecution {
        private Object exports;
        private boolean loaded;

        private ModuleExecution(Object exports) {
            this.exports = exports;
        }
    }

    /**
     * One instance is made per module load, bound to that module's ID and scope, and it memoises
     * how its specifiers resolve.
     */
    private static final class RequireFunction extends BaseFunction {
        private final TypeScriptModuleRuntime runtime;
        private final String requesterId;
        private final Scriptable moduleScope;
        private final boolean retainResolvedModuleIds;
        /**
         * The most recent specifier and its ID; resolvedModuleIds holds earlier pairs once a
         * different specifier is requested.
         */
        private String lastSpecifier;
        private String lastResolvedModuleId;
        private java.util.Map<String, String> resolvedModuleIds;

        private RequireFunction(TypeScriptModuleRuntime runtime,
                                String requesterId,
                                Scriptable moduleScope,
                                boolean retainResolvedModuleIds) {
            this.runtime = runtime;
            this.requesterId = requesterId;
            this.moduleScope = moduleScope;
            this.retainResolvedModuleIds = retainResolvedModuleIds;
            this.setParentScope(moduleScope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // A missing or null argument is reported as a resolution failure with the specifier
            // shown as <missing>.
            if (args.length == 0 || args[0] == null) {
                throw TypeScriptErrorReporter.moduleResolutionFailure(
                        runtime.domain.name(),
                        requesterId,
                        "<missing>",
                        new IllegalArgumentException("require() was called without a module specifier")
                );
            }
            // Non-string arguments are turned into text with String.valueOf before resolution.
            String specifier = String.valueOf(args[0]);
            // Repeating the same specifier skips both the map lookup and resolution.
            if (!specifier.equals(lastSpecifier)) {
                String resolvedModuleId = retainResolvedModuleIds && resolvedModuleIds != null
                        ? resolvedModuleIds.get(specifier)
                        : null;
                if (resolvedModuleId == null) {
                    resolvedModuleId = runtime.resolveModuleId(specifier, requesterId);
                }
                // Switching specifiers moves the previous pair into the map. Example:
                // require("a"), require("b"), require("a"): the second call resolves b and stores
                // a; the third finds a in the map without resolving and stores b.
                if (retainResolvedModuleIds && lastSpecifier != null) {
                    if (resolvedModuleIds == null) {
                        resolvedModuleIds = new java.util.HashMap<>();
                    }
                    resolvedModuleIds.put(lastSpecifier, lastResolvedModuleId);
                }
                lastSpecifier = specifier;
                lastResolvedModuleId = resolvedModuleId;
            }
            // Loads into this module's own scope, not the scope Rhino passes to call.
            return runtime.load(lastResolvedModuleId, moduleScope);
        }

        @Override
        public String getFunctionName() {
            return "require";
        }
    }
}
