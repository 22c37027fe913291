/*
 * Converts TypeScript source to JavaScript with the swc4j library, wrapped in configurable pre-
 * and post-processing steps. `transpileSource` is the core path: an optional semicolon-guard
 * pre-pass, an SWC transpile, then ordered post-processing steps each switched by a
 * `TypeScriptTranspileConfig` flag. When SWC fails and the config allows it, a chain of project
 * stripping and transform helpers replaces SWC's output; that result has no source map and is
 * flagged as a legacy fallback. A failure at any stage is rethrown through
 * `TypeScriptErrorReporter`, labelled with the stage name and carrying the original source. Every
 * call shares one static `Swc4j` instance.
 */
package com.weldaza.tsmodify.typescript;

import com.caoccao.javet.swc4j.Swc4j;
import com.caoccao.javet.swc4j.enums.Swc4jMediaType;
import com.caoccao.javet.swc4j.enums.Swc4jParseMode;
import com.caoccao.javet.swc4j.enums.Swc4jSourceMapOption;
import com.caoccao.javet.swc4j.exceptions.Swc4jCoreException;
import com.caoccao.javet.swc4j.options.Swc4jTransformOptions;
import com.caoccao.javet.swc4j.options.Swc4jTranspileOptions;
import com.caoccao.javet.swc4j.outputs.Swc4jTransformOutput;
import com.caoccao.javet.swc4j.outputs.Swc4jTranspileOutput;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptAutomaticSemicolonGuard;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptCommonJsModuleTransformer;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptDeclarationStripper;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptEnumTransformer;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptFileScopeIsolator;
import com.weldaza.tsmodify.typescript.syntax.TypeScriptSyntaxStripper;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TypeScriptTranspiler {
    /**
     * Group 1 is the lead-in (`from`, `import(`, `require(` or `import `), groups 2 and 4 are the
     * quotes and group 3 is the specifier; for `from "./a.ts"` they are `from `, `"`, `./a.ts`,
     * `"`.
     */
    private static final Pattern MODULE_SPECIFIER_PATTERN = Pattern.compile(
            "(\\bfrom\\s*|\\bimport\\s*\\(\\s*|\\brequire\\s*\\(\\s*|\\bimport\\s+)(['\"])([^'\"]+)(['\"])");
    private static final Swc4j SWC4J = new Swc4j();

    private TypeScriptTranspiler() {
    }

    /**
     * Line-based entry point using the KUBEJS config. Names that are not transpilable return the
     * same list instance untouched.
     */
    public static List<String> transpile(String fileName, List<String> sourceLines) {
        if (!isTranspilableTypeScriptFile(fileName)) {
            return sourceLines;
        }
        var source = String.join("\n", sourceLines);
        var result = transpileSource(fileName, source, TypeScriptTranspileConfig.KUBEJS);
        // Line endings are normalized first so that splitting on `\n` alone is enough. The limit
        // of -1 keeps trailing empty strings, so `"a\nb\n"` becomes `["a", "b", ""]` and a final
        // newline is not lost.
        return Arrays.asList(normalizeLineEndings(result.code()).split("\n", -1));
    }

    /**
     * For a name that is not transpilable, the source comes back unchanged with a null map and the
     * fallback flag false.
     */
    public static TypeScriptSourceTranspileResult transpileSource(String fileName, String source,
            TypeScriptTranspileConfig config) {
        if (!isTranspilableTypeScriptFile(fileName)) {
            return new TypeScriptSourceTranspileResult(source, null, false);
        }
        String swcSource;
        try {
            // Only SWC sees the guarded text. The legacy fallback and all error reports receive
            // the original `source`.
            swcSource = config.guardAutomaticSemicolonHazards() ? TypeScriptAutomaticSemicolonGuard.guard(source) : source;
        } catch (Throwable preProcessFailure) {
            throw TypeScriptErrorReporter.transpileFailure(
                    fileName, source, "TypeScript pre-processing", preProcessFailure);
        }
        TypeScriptSourceTranspileResult result;
        try {
            result = swcTranspile(fileName, swcSource, config);
        } catch (Throwable swcFailure) {
            // The fallback starts again from the unguarded source. If it also throws, the reported
            // stage is "legacy fallback" and its own exception is the cause.
            if (config.legacyFallback()) {
                try {
                    return new TypeScriptSourceTranspileResult(legacyTranspile(fileName, source, config), null, true);
                } catch (Throwable fallbackFailure) {
                    throw TypeScriptErrorReporter.transpileFailure(
                            fileName, source, "legacy fallback", fallbackFailure);
                }
            }
            throw TypeScriptErrorReporter.transpileFailure(fileName, source, "SWC transpilation", swcFailure);
        }
        // Post-processing runs in a fixed order: rewrite specifiers, strip imports, isolate
        // top-level names, strip exports, SWC transform, then lower syntax. Each step sees the
        // output of the previous one, so reordering changes what later steps receive.
        try {
            var code = result.code();
            if (config.rewriteTypeScriptModuleSpecifiers()) {
                code = rewriteTypeScriptModuleSpecifiers(code);
            }
            if (config.stripStaticModuleSyntax()) {
                code = TypeScriptDeclarationStripper.stripImportStatements(code);
            }
            if (config.isolateTopLevelNames()) {
                code = TypeScriptFileScopeIsolator.isolate(fileName, code);
            }
            if (config.stripStaticModuleSyntax()) {
                code = TypeScriptDeclarationStripper.stripExportStatements(code);
            }
            // A null target skips the second SWC pass entirely.
            if (config.transformTarget() != null) {
                code = transformJavaScript(fileName, code, config);
            }
            if (config.lowerRuntimeSyntax()) {
                code = TypeScriptSyntaxStripper.stripPostEs2015Syntax(code);
            }
            // The source map is the one from the SWC transpile step. Post-processing changes only
            // the code, so the map describes SWC's output before those edits.
            return new TypeScriptSourceTranspileResult(code, result.sourceMap(), false);
        } catch (Throwable postProcessFailure) {
            throw TypeScriptErrorReporter.transpileFailure(
                    fileName, source, "TypeScript post-processing", postProcessFailure);
        }
    }

    /**
     * Same as KUBEJS, except the import/export strip steps and name isolation are switched off, so
     * that `TypeScriptCommonJsModuleTransformer` receives the module syntax left in the code. The
     * transformer also runs on source returned unchanged for non-TypeScript names.
     */
    public static TypeScriptSourceTranspileResult transpileKubeJsModuleBody(String fileName, String source) {
        var config = TypeScriptTranspileConfig.KUBEJS.toBuilder()
                .stripStaticModuleSyntax(false)
                .isolateTopLevelNames(false)
                .build();
        var result = transpileSource(fileName, source, config);
        return new TypeScriptSourceTranspileResult(
                TypeScriptCommonJsModuleTransformer.transform(result.code()), result.sourceMap(), result.legacyFallback());
    }

    /**
     * The comparison ignores case, so `Foo.TSX` qualifies, while `Foo.D.TS` is rejected as a
     * declaration file.
     */
    public static boolean isTranspilableTypeScriptFile(String fileName) {
        var lower = lowerFileName(fileName);
        return (lower.endsWith(".ts")
                || lower.endsWith(".tsx")
                || lower.endsWith(".mts")
                || lower.endsWith(".cts"))
                && !isTypeScriptDeclarationFile(fileName);
    }

    public static boolean isTypeScriptDeclarationFile(String fileName) {
        var lower = lowerFileName(fileName);
        return lower.endsWith(".d.ts") || lower.endsWith(".d.mts") || lower.endsWith(".d.cts");
    }

    /**
     * Only the extension is replaced; the stem keeps its case, so `App.MTS` becomes `App.mjs`.
     * Declaration names are not special-cased here: `x.d.ts` yields `x.d.js`, and unknown
     * extensions come back unchanged.
     */
    public static String outputFileName(String fileName) {
        var lower = lowerFileName(fileName);
        if (lower.endsWith(".mts")) {
            return fileName.substring(0, fileName.length() - ".mts".length()) + ".mjs";
        }
        if (lower.endsWith(".cts")) {
            return fileName.substring(0, fileName.length() - ".cts".length()) + ".cjs";
        }
        if (lower.endsWith(".tsx")) {
            return fileName.substring(0, fileName.length() - ".tsx".length()) + ".js";
        }
        if (lower.endsWith(".ts")) {
            return fileName.substring(0, fileName.length() - ".ts".length()) + ".js";
        }
        return fileName;
    }

    /**
     * The specifier URL comes from the file name and the media type from its extension. Every
     * other option is taken from the config.
     */
    private static TypeScriptSourceTranspileResult swcTranspile(String fileName, String source, TypeScriptTranspileConfig config)
            throws Swc4jCoreException {
        var options = new Swc4jTranspileOptions()
                .setSpecifier(toSpecifier(fileName))
                .setMediaType(mediaTypeFor(fileName))
                .setParseMode(config.parseMode())
                .setModuleKind(config.moduleKind())
                .setSourceMap(config.sourceMap())
                .setDecorators(config.decorators())
                .setKeepComments(config.keepComments());
        var output = SWC4J.transpile(source, options);
        return new TypeScriptSourceTranspileResult(output.getCode(), output.getSourceMap(), false);
    }

    /**
     * Reparses already-transpiled code as JavaScript under the output file name. It uses Script
     * parse mode when static module syntax was stripped, and otherwise the configured mode. There
     * is no source map and no minification.
     */
    private static String transformJavaScript(String fileName, String source, TypeScriptTranspileConfig config)
            throws Swc4jCoreException {
        var options = new Swc4jTransformOptions()
                .setSpecifier(toSpecifier(outputFileName(fileName)))
                .setMediaType(Swc4jMediaType.JavaScript)
                .setParseMode(config.stripStaticModuleSyntax() ? Swc4jParseMode.Script : config.parseMode())
                .setSourceMap(Swc4jSourceMapOption.None)
                .setKeepComments(config.keepComments())
                .setMinify(false)
                .setTarget(config.transformTarget());
        var output = SWC4J.transform(source, options);
        return output.getCode();
    }

    /**
     * Unlike the SWC path, this always strips imports and exports, whatever
     * `stripStaticModuleSyntax` says. Specifier rewriting and isolation run afterwards, on the
     * stripped text.
     */
    private static String legacyTranspile(String fileName, String source, TypeScriptTranspileConfig config) {
        var transformed = TypeScriptDeclarationStripper.stripImportStatements(source);
        transformed = TypeScriptDeclarationStripper.removeTypeOnlyDeclarations(transformed);
        transformed = TypeScriptEnumTransformer.transformEnums(transformed);
        transformed = TypeScriptDeclarationStripper.stripExportStatements(transformed);
        transformed = TypeScriptSyntaxStripper.strip(transformed);
        if (config.rewriteTypeScriptModuleSpecifiers()) {
            transformed = rewriteTypeScriptModuleSpecifiers(transformed);
        }
        if (config.isolateTopLevelNames()) {
            transformed = TypeScriptFileScopeIsolator.isolate(fileName, transformed);
        }
        return transformed;
    }

    /**
     * `.ts` and any other extension fall through to plain TypeScript.
     */
    private static Swc4jMediaType mediaTypeFor(String fileName) {
        var lower = lowerFileName(fileName);
        if (lower.endsWith(".tsx")) {
            return Swc4jMediaType.Tsx;
        }
        if (lower.endsWith(".mts")) {
            return Swc4jMediaType.Mts;
        }
        if (lower.endsWith(".cts")) {
            return Swc4jMediaType.Cts;
        }
        return Swc4jMediaType.TypeScript;
    }

    /**
     * Unchanged matches are skipped without calling `appendReplacement`, so the next
     * `appendReplacement` or `appendTail` copies them verbatim. `quoteReplacement` makes any `$`
     * or `\` in the specifier literal.
     */
    private static String rewriteTypeScriptModuleSpecifiers(String source) {
        var matcher = MODULE_SPECIFIER_PATTERN.matcher(source);
        var out = new StringBuffer();
        while (matcher.find()) {
            var rewritten = rewriteModuleSpecifier(matcher.group(3));
            if (rewritten.equals(matcher.group(3))) {
                continue;
            }
            matcher.appendReplacement(
                    out,
                    Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + rewritten + matcher.group(4)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Only relative (`.`) or root (`/`) specifiers are rewritten, and bare package names pass
     * through. The suffix starts at the earlier of `?` and `#` and is reattached, so
     * `./util.ts?raw#x` becomes `./util.js?raw#x`, while `./types.d.ts` is left alone.
     */
    private static String rewriteModuleSpecifier(String specifier) {
        if (!specifier.startsWith(".") && !specifier.startsWith("/")) {
            return specifier;
        }

        int suffixStart = specifier.length();
        int query = specifier.indexOf('?');
        int hash = specifier.indexOf('#');
        if (query >= 0) {
            suffixStart = Math.min(suffixStart, query);
        }
        if (hash >= 0) {
            suffixStart = Math.min(suffixStart, hash);
        }

        var path = specifier.substring(0, suffixStart);
        var suffix = specifier.substring(suffixStart);
        var lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".d.ts") || lower.endsWith(".d.mts") || lower.endsWith(".d.cts")) {
            return specifier;
        }
        if (lower.endsWith(".mts")) {
            return path.substring(0, path.length() - ".mts".length()) + ".mjs" + suffix;
        }
        if (lower.endsWith(".cts")) {
            return path.substring(0, path.length() - ".cts".length()) + ".cjs" + suffix;
        }
        if (lower.endsWith(".tsx")) {
            return path.substring(0, path.length() - ".tsx".length()) + ".js" + suffix;
        }
        if (lower.endsWith(".ts")) {
            return path.substring(0, path.length() - ".ts".length()) + ".js" + suffix;
        }
        return specifier;
    }

    /**
     * If the platform rejects the name as a path, a `file:` URL is built by hand: backslashes
     * become slashes, spaces become `%20`, and a leading slash is added, giving
     * `file:/C:/a%20b.ts` for `C:\a b.ts`. If that also fails, the exception carries the first
     * error as its cause.
     */
    private static URL toSpecifier(String fileName) {
        try {
            return Path.of(fileName).toUri().toURL();
        } catch (InvalidPathException | MalformedURLException e) {
            try {
                return new URL("file", "", "/" + fileName.replace('\\', '/').replace(" ", "%20"));
            } catch (MalformedURLException malformedURLException) {
                throw new TypeScriptTranspileException("Invalid TypeScript source path '" + fileName + '\'', e);
            }
        }
    }

    private static String lowerFileName(String fileName) {
        return fileName.toLowerCase(Locale.ROOT);
    }

    /**
     * CRLF is replaced before lone CR, so a Windows line ending becomes one `\n` rather than two.
     */
    private static String normalizeLineEndings(String source) {
        return source.replace("\r\n", "\n").replace('\r', '\n');
    }
}
