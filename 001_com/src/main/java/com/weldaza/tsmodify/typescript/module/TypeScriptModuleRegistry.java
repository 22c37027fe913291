/*
 * Keeps transpiled TypeScript module bodies in a process-wide concurrent map, keyed by script
 * domain name and a module id of the form `namespace:path`, and resolves import specifiers between
 * those modules. `preload` transpiles a script into a module body, registers it, and hands back a
 * stub that calls `__tsmodify_modules.requireSelf` with the module id. `getSource` returns a
 * registered body or lazily reads, transpiles and caches a file found under the domain root or
 * shared root. `resolve` turns relative, root-absolute or `shared:` specifiers into module ids,
 * trying extension variants until one is registered or found on disk. `clear` empties the map.
 */
package com.weldaza.tsmodify.typescript.module;

import com.weldaza.tsmodify.typescript.TypeScriptSourceTranspileResult;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;

import dev.latvian.mods.kubejs.script.ScriptFileInfo;
import dev.latvian.mods.kubejs.script.ScriptSource;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypeScriptModuleRegistry {
    /**
     * Used both as the namespace of shared modules and as the `shared:` specifier prefix.
     */
    private static final String SHARED_NAMESPACE = "shared";
    /**
     * Prefixed to the source name of modules loaded from the shared root.
     */
    private static final String SHARED_FOLDER = "shared_scripts";

    /**
     * Including the domain name in the key keeps the same module id in two domains from colliding.
     */
    private static final Map<SourceKey, ModuleSource> SOURCES = new ConcurrentHashMap<>();

    private TypeScriptModuleRegistry() {
    }

    /**
     * Path containment is tried first, and only for path-backed sources; otherwise the type is
     * matched by a `<name>_scripts/` file-name prefix. The first match in `ScriptType.VALUES`
     * order wins, and the method returns null when nothing matches.
     */
    public static ScriptType inferScriptType(ScriptSource source, ScriptFileInfo info) {
        if (source instanceof ScriptSource.FromPath fromPath) {
            var path = fromPath.getPath(info).toAbsolutePath().normalize();
            for (ScriptType scriptType : ScriptType.VALUES) {
                var root = scriptType.path.toAbsolutePath().normalize();
                if (path.startsWith(root)) {
                    return scriptType;
                }
            }
        }

        var fileName = normalizeSeparators(info.file);
        for (ScriptType scriptType : ScriptType.VALUES) {
            if (fileName.startsWith(scriptType.name + "_scripts/")) {
                return scriptType;
            }
        }
        return null;
    }

    public static List<String> preload(ScriptType scriptType, String namespace, String fileName, List<String> sourceLines) {
        return preload(TypeScriptScriptDomain.from(scriptType), namespace, scriptType.name, fileName, sourceLines);
    }

    /**
     * Example: namespace null and file `server_scripts/a/b.ts` give module path `a/b.ts` and id
     * `kubejs:a/b.ts`. The script is replaced by its `//` comment lines plus
     * `__tsmodify_modules.requireSelf("kubejs:a/b.ts", this);`. The transpiler sees the module
     * path, not the original file name.
     */
    public static List<String> preload(
            TypeScriptScriptDomain domain,
            String namespace,
            String scriptTypeName,
            String fileName,
            List<String> sourceLines
    ) {
        if (!TypeScriptTranspiler.isTranspilableTypeScriptFile(fileName)) {
            return sourceLines;
        }

        var modulePath = normalizeScriptPath(scriptTypeName, fileName);
        var moduleId = moduleId(namespace, modulePath);
        var source = String.join("\n", sourceLines);
        var result = TypeScriptTranspiler.transpileKubeJsModuleBody(modulePath, source);
        register(domain, moduleId, modulePath, result.code());

        var entryLines = new ArrayList<String>();
        for (String line : sourceLines) {
            // Only lines whose trimmed text begins with `//` are kept. Code and block comments are
            // dropped, so the returned list is usually shorter than the input.
            var trimmed = line.trim();
            if (trimmed.startsWith("//")) {
                entryLines.add(line);
            }
        }
        entryLines.add("__tsmodify_modules.requireSelf(\"" + escapeJavaScript(moduleId) + "\", this);");
        return entryLines;
    }

    public static void register(ScriptType scriptType, String moduleId, String sourceName, String body) {
        register(TypeScriptScriptDomain.from(scriptType), moduleId, sourceName, body);
    }

    /**
     * `put` replaces any body already registered under the same domain and id.
     */
    public static void register(TypeScriptScriptDomain domain, String moduleId, String sourceName, String body) {
        SOURCES.put(new SourceKey(domain.name(), moduleId), new ModuleSource(sourceName, body));
    }

    public static ModuleSource getSource(ScriptType scriptType, String moduleId) {
        return getSource(TypeScriptScriptDomain.from(scriptType), moduleId);
    }

    /**
     * A null disk result is not cached, so a later call looks on disk again.
     */
    public static ModuleSource getSource(TypeScriptScriptDomain domain, String moduleId) {
        var key = new SourceKey(domain.name(), moduleId);
        var source = SOURCES.get(key);
        if (source != null) {
            return source;
        }

        source = loadSourceFromDisk(domain, moduleId);
        if (source != null) {
            SOURCES.put(key, source);
        }
        return source;
    }

    public static String resolve(ScriptType scriptType, String requesterId, String specifier) {
        return resolve(TypeScriptScriptDomain.from(scriptType), requesterId, specifier);
    }

    /**
     * Ids like `kubejs:a/b.ts` work as the requester. Specifier `../c` resolves against
     * `typeRoot/a` to `typeRoot/c`, and `resolveExisting` then tries `c`, `c.ts`, `c.tsx` and so
     * on. Any `?` or `#` suffix is ignored for lookup, and specifiers that are not `shared:`, `.`
     * or `/` are rejected.
     */
    public static String resolve(TypeScriptScriptDomain domain, String requesterId, String specifier) {
        var requester = parseModuleId(requesterId);
        var rawSpecifier = stripSpecifierSuffix(specifier);
        if (rawSpecifier.isBlank()) {
            throw new TypeScriptTranspileException("Empty TypeScript module specifier in '" + requesterId + '\'');
        }

        if (rawSpecifier.startsWith(SHARED_NAMESPACE + ":")) {
            return resolveExisting(domain, SHARED_NAMESPACE, rawSpecifier.substring((SHARED_NAMESPACE + ":").length()));
        }
        if (!rawSpecifier.startsWith(".") && !rawSpecifier.startsWith("/")) {
            throw new TypeScriptTranspileException("Unsupported bare TypeScript module specifier '"
                    + specifier + "' in '" + requesterId + '\'');
        }

        var typeRoot = domain.root().toAbsolutePath().normalize();
        var sharedRoot = domain.sharedRoot().toAbsolutePath().normalize();
        // Relative specifiers from a shared module resolve from the shared root, not the type
        // root.
        var requesterRoot = requester.shared() ? sharedRoot : typeRoot;
        var requesterPath = requesterRoot.resolve(requester.path()).normalize();
        var base = requesterPath.getParent() == null ? requesterRoot : requesterPath.getParent();
        // A `/` specifier is taken relative to the parent of the type root, or to the type root
        // itself when it has no parent.
        var kubejsRoot = typeRoot.getParent() == null ? typeRoot : typeRoot.getParent();

        var target = rawSpecifier.startsWith("/")
                ? kubejsRoot.resolve(rawSpecifier.substring(1)).normalize()
                : base.resolve(rawSpecifier).normalize();

        // The shared root is checked before the type root, so a target under both is treated as
        // shared. A target under neither is rejected below.
        if (target.startsWith(sharedRoot)) {
            return resolveExisting(domain, SHARED_NAMESPACE, toModulePath(sharedRoot.relativize(target)));
        }
        if (target.startsWith(typeRoot)) {
            return resolveExisting(domain, requester.namespace(), toModulePath(typeRoot.relativize(target)));
        }

        throw new TypeScriptTranspileException("TypeScript module '" + specifier + "' from '"
                + requesterId + "' resolves outside " + domain.name() + " and shared script roots");
    }

    public static void clear() {
        SOURCES.clear();
    }

    /**
     * A null or blank namespace falls back to `kubejs`, and the path loses leading `./` and `/`.
     */
    static String moduleId(String namespace, String path) {
        var safeNamespace = namespace == null || namespace.isBlank() ? "kubejs" : namespace;
        return safeNamespace + ":" + normalizeModulePath(path);
    }

    /**
     * The first available candidate wins. The error names the first candidate, which is the
     * normalized requested path itself.
     */
    private static String resolveExisting(TypeScriptScriptDomain domain, String namespace, String requestedPath) {
        var normalizedPath = normalizeModulePath(requestedPath);
        for (String candidate : candidatePaths(normalizedPath)) {
            var moduleId = namespace + ":" + candidate;
            if (isSourceAvailable(domain, moduleId)) {
                return moduleId;
            }
        }
        throw new TypeScriptTranspileException("Cannot resolve TypeScript module '"
                + requestedPath + "' as '" + namespace + ':' + candidatePaths(normalizedPath).get(0) + '\'');
    }

    /**
     * A registered id counts even with a `.js` extension. An unregistered one must be a
     * transpilable TypeScript name that exists as a regular file, so for `./x.js` the file `x.ts`
     * on disk is found while `x.js` on disk is not.
     */
    private static boolean isSourceAvailable(TypeScriptScriptDomain domain, String moduleId) {
        if (SOURCES.containsKey(new SourceKey(domain.name(), moduleId))) {
            return true;
        }
        var parsed = parseModuleId(moduleId);
        if (!TypeScriptTranspiler.isTranspilableTypeScriptFile(parsed.path())) {
            return false;
        }
        Path root = parsed.shared() ? domain.sharedRoot() : domain.root();
        Path path = root.resolve(parsed.path()).normalize();
        return Files.isRegularFile(path);
    }

    /**
     * Returns null rather than throwing when the file is missing or not TypeScript; only read
     * errors become exceptions. Shared modules get a `shared_scripts/` prefix in their source
     * name, and that name is what the transpiler receives.
     */
    private static ModuleSource loadSourceFromDisk(TypeScriptScriptDomain domain, String moduleId) {
        var parsed = parseModuleId(moduleId);
        Path root = parsed.shared() ? domain.sharedRoot() : domain.root();
        Path sourcePath = root.resolve(parsed.path()).normalize();
        var normalizedRoot = root.toAbsolutePath().normalize();
        var normalizedSource = sourcePath.toAbsolutePath().normalize();
        // The comparison uses absolute normalized paths, so an id such as `kubejs:../x.ts` that
        // climbs out of the root yields null.
        if (!normalizedSource.startsWith(normalizedRoot)
                || !TypeScriptTranspiler.isTranspilableTypeScriptFile(normalizedSource.toString())
                || !Files.isRegularFile(normalizedSource)) {
            return null;
        }

        try {
            var source = Files.readString(normalizedSource, StandardCharsets.UTF_8);
            var sourceName = parsed.shared() ? SHARED_FOLDER + '/' + parsed.path() : parsed.path();
            var body = TypeScriptTranspiler.transpileKubeJsModuleBody(sourceName, source).code();
            return new ModuleSource(sourceName, body);
        } catch (IOException e) {
            throw new TypeScriptTranspileException("Failed to read TypeScript module '" + moduleId + '\'', e);
        }
    }

    /**
     * The path itself always comes first. `.js`, `.mjs` and `.cjs` add their TypeScript
     * counterparts, and an extensionless `lib` adds `lib.ts`, `lib.tsx`, `lib.mts`, `lib.cts` and
     * then `lib/index.*` in the same order. Names with a TypeScript extension get no extra
     * candidates.
     */
    private static List<String> candidatePaths(String path) {
        var lower = path.toLowerCase(Locale.ROOT);
        var candidates = new ArrayList<String>();
        candidates.add(path);
        if (lower.endsWith(".js")) {
            candidates.add(path.substring(0, path.length() - ".js".length()) + ".ts");
            candidates.add(path.substring(0, path.length() - ".js".length()) + ".tsx");
        } else if (lower.endsWith(".mjs")) {
            candidates.add(path.substring(0, path.length() - ".mjs".length()) + ".mts");
        } else if (lower.endsWith(".cjs")) {
            candidates.add(path.substring(0, path.length() - ".cjs".length()) + ".cts");
        } else if (!hasKnownExtension(lower)) {
            candidates.add(path + ".ts");
            candidates.add(path + ".tsx");
            candidates.add(path + ".mts");
            candidates.add(path + ".cts");
            candidates.add(path + "/index.ts");
            candidates.add(path + "/index.tsx");
            candidates.add(path + "/index.mts");
            candidates.add(path + "/index.cts");
        }
        return candidates;
    }

    private static boolean hasKnownExtension(String lower) {
        return lower.endsWith(".ts")
                || lower.endsWith(".tsx")
                || lower.endsWith(".mts")
                || lower.endsWith(".cts")
                || lower.endsWith(".js")
                || lower.endsWith(".mjs")
                || lower.endsWith(".cjs");
    }

    /**
     * `kubejs/server_scripts/lib/x.ts` and `server_scripts/lib/x.ts` both become `lib/x.ts`. The
     * prefix match is case-sensitive.
     */
    private static String normalizeScriptPath(String scriptTypeName, String fileName) {
        var path = normalizeSeparators(fileName);
        var folder = scriptTypeName + "_scripts/";
        if (path.startsWith("kubejs/" + folder)) {
            path = path.substring(("kubejs/" + folder).length());
        } else if (path.startsWith(folder)) {
            path = path.substring(folder.length());
        }
        return normalizeModulePath(path);
    }

    /**
     * Repeated `./` prefixes are removed first, then leading slashes, so `.\./a` becomes `a`.
     * Inner `..` segments are left as they are.
     */
    private static String normalizeModulePath(String path) {
        var normalized = normalizeSeparators(path);
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private static String normalizeSeparators(String path) {
        return path.replace('\\', '/');
    }

    private static String toModulePath(Path path) {
        return normalizeModulePath(path.toString());
    }

    /**
     * The cut falls at the earlier of `?` and `#`, and backslashes then become slashes.
     */
    private static String stripSpecifierSuffix(String specifier) {
        int end = specifier.length();
        int query = specifier.indexOf('?');
        int hash = specifier.indexOf('#');
        if (query >= 0) {
            end = Math.min(end, query);
        }
        if (hash >= 0) {
            end = Math.min(end, hash);
        }
        return normalizeSeparators(specifier.substring(0, end));
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. This is enough for the double-quoted literal built in `preload`.
     */
    static String escapeJavaScript(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The first colon splits the id, so `shared:lib/a.ts` gives `shared` and `lib/a.ts`. Later
     * colons stay in the path, and a colon at either end is rejected.
     */
    private static ParsedModuleId parseModuleId(String moduleId) {
        int separator = moduleId.indexOf(':');
        if (separator <= 0 || separator == moduleId.length() - 1) {
            throw new TypeScriptTranspileException("Invalid TypeScript module id '" + moduleId + '\'');
        }
        var namespace = moduleId.substring(0, separator);
        var path = normalizeModulePath(moduleId.substring(separator + 1));
        return new ParsedModuleId(namespace, path);
    }

    private record ParsedModuleId(String namespace, String path) {
        private boolean shared() {
            return SHARED_NAMESPACE.equals(namespace);
        }
    }

    /**
     * Pairs the name used when transpiling with the transpiled JavaScript body.
     */
    public record ModuleSource(String sourceName, String body) {
    }

    /**
     * Record equality makes the key compare by domain name and module id values.
     */
    private record SourceKey(String domainName, String moduleId) {
    }
}
