/*
 * Runs SWC transform and transpile through a WebAssembly module loaded with the Chicory runtime,
 * with JSON passed back and forth through the module's linear memory. One shared instance parses
 * the bundled wasm resource, connects WASI preview1 host functions, and looks up the exported
 * alloc, free, version, transform and transpile functions. For each transform or transpile call,
 * the Java options become a JSON request, and its UTF-8 bytes are copied into a buffer from the
 * module's allocator. The export is then called, and its packed pointer and length result is
 * decoded back into JSON before both buffers are freed. A result whose ok flag is true becomes an
 * output object, and any other result becomes a Swc4jCoreException.
 */
package com.caoccao.javet.swc4j.wasm;

import com.caoccao.javet.swc4j.comments.Swc4jComments;
import com.caoccao.javet.swc4j.enums.Swc4jMediaType;
import com.caoccao.javet.swc4j.enums.Swc4jParseMode;
import com.caoccao.javet.swc4j.exceptions.Swc4jCoreException;
import com.caoccao.javet.swc4j.options.Swc4jDecoratorsTranspileOption;
import com.caoccao.javet.swc4j.options.Swc4jDecoratorsTranspileOptionEcma;
import com.caoccao.javet.swc4j.options.Swc4jDecoratorsTranspileOptionLegacyTypeScript;
import com.caoccao.javet.swc4j.options.Swc4jJsxRuntimeOption;
import com.caoccao.javet.swc4j.options.Swc4jJsxRuntimeOptionAutomatic;
import com.caoccao.javet.swc4j.options.Swc4jJsxRuntimeOptionClassic;
import com.caoccao.javet.swc4j.options.Swc4jJsxRuntimeOptionPrecompile;
import com.caoccao.javet.swc4j.options.Swc4jOptions;
import com.caoccao.javet.swc4j.options.Swc4jTransformOptions;
import com.caoccao.javet.swc4j.options.Swc4jTranspileOptions;
import com.caoccao.javet.swc4j.outputs.Swc4jTransformOutput;
import com.caoccao.javet.swc4j.outputs.Swc4jTranspileOutput;
import com.dylibso.chicory.runtime.ExportFunction;
import com.dylibso.chicory.runtime.ImportValues;
import com.dylibso.chicory.runtime.Instance;
import com.dylibso.chicory.runtime.Memory;
import com.dylibso.chicory.wasi.WasiOptions;
import com.dylibso.chicory.wasi.WasiPreview1;
import com.dylibso.chicory.wasi.WasiPreview1_ModuleFactory;
import com.dylibso.chicory.wasm.Parser;
import com.dylibso.chicory.wasm.WasmModule;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class Swc4jWasmRuntime {
    /**
     * Every transpile result returns this shared empty value, because comment capture is refused
     * before the module is called.
     */
    private static final Swc4jComments EMPTY_COMMENTS = new Swc4jComments(Map.of(), Map.of());
    private static final Gson GSON = new Gson();
    /**
     * Built during class initialization, so a missing or unreadable resource makes the first use
     * of the class fail with the IllegalStateException from the constructor.
     */
    private static final Swc4jWasmRuntime INSTANCE = new Swc4jWasmRuntime();
    private static final String RESOURCE_NAME = "/swc4j/swc4j_bridge.wasm";

    private final ExportFunction allocFunction;
    private final ExportFunction freeFunction;
    private final Memory memory;
    private final ExportFunction transpileFunction;
    private final ExportFunction transformFunction;
    private final ExportFunction versionFunction;
    /**
     * Supplies the host functions that the module instance imports, and is held for the lifetime
     * of the runtime.
     */
    private final WasiPreview1 wasiPreview1;

    /**
     * The order matters: the imports need the WASI object, the instance needs the imports, and the
     * export lookups need the instance.
     */
    private Swc4jWasmRuntime() {
        try (InputStream inputStream = Swc4jWasmRuntime.class.getResourceAsStream(RESOURCE_NAME)) {
            if (inputStream == null) {
                throw new IllegalStateException(
                        "Missing " + RESOURCE_NAME + ". Run the Gradle compileSwc4jWasm task "
                                + "with Rust target wasm32-wasip1 installed.");
            }
            WasmModule wasmModule = Parser.parse(inputStream);
            wasiPreview1 = WasiPreview1.builder()
                    .withOptions(WasiOptions.builder().build())
                    .build();
            ImportValues importValues = ImportValues.builder()
                    .addFunction(WasiPreview1_ModuleFactory.toHostFunctions(wasiPreview1))
                    .build();
            // Start is disabled so the module is only instantiated, and its exports are then
            // called one by one like library functions.
            Instance instance = Instance.builder(wasmModule)
                    .withImportValues(importValues)
                    .withStart(false)
                    .build();
            // All request writes and response reads go through this one memory, which is why the
            // invoke methods are synchronized.
            memory = instance.memory();
            allocFunction = instance.exports().function("swc4j_alloc");
            freeFunction = instance.exports().function("swc4j_free");
            versionFunction = instance.exports().function("swc4j_version");
            transformFunction = instance.exports().function("swc4j_transform");
            transpileFunction = instance.exports().function("swc4j_transpile");
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + RESOURCE_NAME, e);
        }
    }

    public static Swc4jWasmRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * The response must contain a "version" string; if the key is missing, the lookup returns null
     * and getAsString throws.
     */
    public String getVersion() {
        JsonObject result = invoke(versionFunction);
        return result.get("version").getAsString();
    }

    /**
     * Plugin hosts are refused first. Any RuntimeException thrown while building the request,
     * calling the module or parsing the reply is wrapped as a transform error, and a reply without
     * a true ok flag uses the module's error text.
     */
    public Swc4jTransformOutput transform(String code, Swc4jTransformOptions options) throws Swc4jCoreException {
        requireUnsupportedCallbacksAbsent(options, "transform");
        JsonObject result;
        try {
            result = invoke(transformFunction, createTransformRequest(code, options));
        } catch (RuntimeException e) {
            throw Swc4jCoreException.transformError("Failed to invoke SWC WASM transform", e);
        }
        if (!isOk(result)) {
            throw Swc4jCoreException.transformError(errorMessage(result));
        }
        // The source map is null when the reply omits it or sends JSON null.
        return new Swc4jTransformOutput(
                result.get("code").getAsString(),
                mediaType(result),
                parseMode(result),
                optionalString(result.get("sourceMap")));
    }

    public Swc4jTranspileOutput transpile(String code, Swc4jTranspileOptions options) throws Swc4jCoreException {
        requireUnsupportedCallbacksAbsent(options, "transpile");
        // The output built below has no AST, an empty token list and empty comments, so asking to
        // capture any of them is refused before the call.
        if (options.isCaptureAst() || options.isCaptureComments() || options.isCaptureTokens()) {
            throw Swc4jCoreException.featureNotSupported("WASM transpile AST, comment, and token capture");
        }
        JsonObject result;
        // Building the request happens inside this try, so an IllegalArgumentException from an
        // unknown JSX option type is also reported as a transpile error.
        try {
            result = invoke(transpileFunction, createTranspileRequest(code, options));
        } catch (RuntimeException e) {
            throw Swc4jCoreException.transpileError("Failed to invoke SWC WASM transpile", e);
        }
        if (!isOk(result)) {
            throw Swc4jCoreException.transpileError(errorMessage(result));
        }
        // The AST is null, the source text is the caller's original code, and the token list and
        // comments are empty.
        return new Swc4jTranspileOutput(
                null,
                result.get("code").getAsString(),
                mediaType(result),
                parseMode(result),
                optionalString(result.get("sourceMap")),
                code,
                List.of(),
                EMPTY_COMMENTS);
    }

    /**
     * Media type and parse mode are sent as numeric ids, and the specifier is sent as its string
     * form.
     */
    private static void addBaseOptions(JsonObject jsonObject, Swc4jOptions options) {
        jsonObject.addProperty("mediaType", options.getMediaType().getId());
        jsonObject.addProperty("parseMode", options.getParseMode().getId());
        jsonObject.addProperty("specifier", options.getSpecifier().toString());
    }

    /**
     * A null decorators value fails both instanceof checks, so it is sent as kind "none", the same
     * as any other type.
     */
    private static void addDecorators(JsonObject jsonObject, Swc4jDecoratorsTranspileOption decorators) {
        JsonObject decoratorsJson = new JsonObject();
        if (decorators instanceof Swc4jDecoratorsTranspileOptionEcma) {
            decoratorsJson.addProperty("kind", "ecma");
        } else if (decorators instanceof Swc4jDecoratorsTranspileOptionLegacyTypeScript legacyTypeScript) {
            decoratorsJson.addProperty("kind", "legacyTypeScript");
            decoratorsJson.addProperty("emitMetadata", legacyTypeScript.isEmitMetadata());
        } else {
            decoratorsJson.addProperty("kind", "none");
        }
        jsonObject.add("decorators", decoratorsJson);
    }

    /**
     * A null JSX option is sent as JSON null, while a non-null option of an unknown type throws.
     */
    private static void addJsx(JsonObject jsonObject, Swc4jJsxRuntimeOption jsx) {
        if (jsx == null) {
            jsonObject.add("jsx", JsonNull.INSTANCE);
            return;
        }
        JsonObject jsxJson = new JsonObject();
        if (jsx instanceof Swc4jJsxRuntimeOptionAutomatic automatic) {
            jsxJson.addProperty("kind", "automatic");
            addJsxAutomatic(jsxJson, automatic);
        } else if (jsx instanceof Swc4jJsxRuntimeOptionClassic classic) {
            jsxJson.addProperty("kind", "classic");
            jsxJson.addProperty("factory", classic.getFactory());
            jsxJson.addProperty("fragmentFactory", classic.getFragmentFactory());
        } else if (jsx instanceof Swc4jJsxRuntimeOptionPrecompile precompile) {
            jsxJson.addProperty("kind", "precompile");
            // Precompile nests its automatic settings under an "automatic" object instead of
            // adding them to the same level.
            JsonObject automaticJson = new JsonObject();
            addJsxAutomatic(automaticJson, precompile.getAutomatic());
            jsxJson.add("automatic", automaticJson);
            // Gson turns a null list into JSON null rather than omitting the key.
            jsxJson.add("dynamicProps", GSON.toJsonTree(precompile.getDynamicProps()));
            jsxJson.add("skipElements", GSON.toJsonTree(precompile.getSkipElements()));
        } else {
            throw new IllegalArgumentException("Unsupported JSX option " + jsx.getClass().getName());
        }
        jsonObject.add("jsx", jsxJson);
    }

    private static void addJsxAutomatic(JsonObject jsonObject, Swc4jJsxRuntimeOptionAutomatic automatic) {
        jsonObject.addProperty("development", automatic.isDevelopment());
        if (automatic.getImportSource() == null) {
            jsonObject.add("importSource", JsonNull.INSTANCE);
        } else {
            jsonObject.addProperty("importSource", automatic.getImportSource());
        }
    }

    /**
     * Falls back to fixed text when "error" is missing or JSON null.
     */
    private static String errorMessage(JsonObject result) {
        JsonElement error = result.get("error");
        return optionalString(error) == null ? "Unknown SWC WASM error" : optionalString(error);
    }

    private static Swc4jMediaType mediaType(JsonObject result) {
        // Maps the numeric id from the reply back to the enum through parse.
        return Swc4jMediaType.parse(result.get("mediaType").getAsInt());
    }

    /**
     * Returns null for a missing key or JSON null; other values go through getAsString, which
     * throws for objects and arrays.
     */
    private static String optionalString(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Swc4jParseMode parseMode(JsonObject result) {
        return Swc4jParseMode.parse(result.get("parseMode").getAsInt());
    }

    /**
     * A missing "ok" key counts as failure, the same as "ok": false.
     */
    private static boolean isOk(JsonObject result) {
        return result.has("ok") && result.get("ok").getAsBoolean();
    }

    /**
     * Only the plugin host is checked here; the transpile capture flags are checked separately by
     * the caller.
     */
    private static void requireUnsupportedCallbacksAbsent(Swc4jOptions options, String operation)
            throws Swc4jCoreException {
        if (options.getPluginHost() != null) {
            throw Swc4jCoreException.featureNotSupported("WASM " + operation + " plugin host callbacks");
        }
    }

    /**
     * Enum options such as source map and target are sent by id, and the boolean flags are sent as
     * they are.
     */
    private JsonObject createTransformRequest(String code, Swc4jTransformOptions options) {
        JsonObject optionsJson = new JsonObject();
        addBaseOptions(optionsJson, options);
        optionsJson.addProperty("asciiOnly", options.isAsciiOnly());
        optionsJson.addProperty("emitAssertForImportAttributes", options.isEmitAssertForImportAttributes());
        optionsJson.addProperty("inlineSources", options.isInlineSources());
        optionsJson.addProperty("keepComments", options.isKeepComments());
        optionsJson.addProperty("minify", options.isMinify());
        optionsJson.addProperty("omitLastSemi", options.isOmitLastSemi());
        optionsJson.addProperty("sourceMap", options.getSourceMap().getId());
        optionsJson.addProperty("target", options.getTarget().getId());
        return createRequest(code, optionsJson);
    }

    /**
     * Decorators and JSX are added as nested objects by the helpers, and every other option is a
     * flat property.
     */
    private JsonObject createTranspileRequest(String code, Swc4jTranspileOptions options) {
        JsonObject optionsJson = new JsonObject();
        addBaseOptions(optionsJson, options);
        optionsJson.addProperty("captureAst", options.isCaptureAst());
        optionsJson.addProperty("captureComments", options.isCaptureComments());
        optionsJson.addProperty("captureTokens", options.isCaptureTokens());
        addDecorators(optionsJson, options.getDecorators());
        optionsJson.addProperty("importsNotUsedAsValues", options.getImportsNotUsedAsValues().getId());
        optionsJson.addProperty("inlineSources", options.isInlineSources());
        addJsx(optionsJson, options.getJsx());
        optionsJson.addProperty("keepComments", options.isKeepComments());
        optionsJson.addProperty("moduleKind", options.getModuleKind().getId());
        optionsJson.addProperty("scopeAnalysis", options.isScopeAnalysis());
        optionsJson.addProperty("sourceMap", options.getSourceMap().getId());
        optionsJson.addProperty("varDeclImports", options.isVarDeclImports());
        optionsJson.addProperty("verbatimModuleSyntax", options.isVerbatimModuleSyntax());
        return createRequest(code, optionsJson);
    }

    /**
     * The envelope has the form {"code": source, "options": {...}}, so the module receives the
     * source and its options in one JSON document.
     */
    private JsonObject createRequest(String code, JsonObject optionsJson) {
        JsonObject request = new JsonObject();
        request.addProperty("code", code);
        request.add("options", optionsJson);
        return request;
    }

    /**
     * The call takes no arguments, so there is no request buffer; only the response has to be read
     * and freed.
     */
    private synchronized JsonObject invoke(ExportFunction function) {
        long packed = function.apply()[0];
        return readAndFreeResponse(packed);
    }

    /**
     * For example, the request {"code":"é"} is 12 bytes but 11 chars, so the buffer size and the
     * length passed to the export come from the byte array, not from the string.
     */
    private synchronized JsonObject invoke(ExportFunction function, JsonObject request) {
        byte[] requestBytes = GSON.toJson(request).getBytes(StandardCharsets.UTF_8);
        int requestPointer = allocate(requestBytes.length);
        try {
            memory.write(requestPointer, requestBytes);
            // The export takes the pointer and length of the request and returns one packed value
            // that describes the response buffer.
            long packed = function.apply(requestPointer, requestBytes.length)[0];
            return readAndFreeResponse(packed);
        } finally {
            // The request buffer is freed with its original length even when the call or the
            // response parsing throws.
            free(requestPointer, requestBytes.length);
        }
    }

    private int allocate(int byteLength) {
        // The first result is narrowed to int because a wasm32 module uses 32-bit addresses.
        return (int) allocFunction.apply((long) byteLength)[0];
    }

    private void free(int pointer, int byteLength) {
        // The length passed here must match the length used to allocate the buffer, both for
        // request buffers and for response buffers.
        freeFunction.apply(pointer, byteLength);
    }

    private JsonObject readAndFreeResponse(long packed) {
        // Low 32 bits hold the response pointer, high 32 bits its byte length.
        int pointer = (int) (packed & 0xffff_ffffL);
        // For example, the packed value 0x0000_0010_0000_2000 gives pointer 0x2000 (8192) and
        // length 16; the unsigned shift keeps a set top bit from sign-extending into the length.
        int byteLength = (int) (packed >>> 32);
        try {
            String response = memory.readString(pointer, byteLength, StandardCharsets.UTF_8);
            // Throws if the response is not a JSON object, and the response buffer is still freed
            // below.
            return JsonParser.parseString(response).getAsJsonObject();
        } finally {
            // Because the buffer is freed here, nothing may read this response memory after the
            // method returns.
            free(pointer, byteLength);
        }
    }
}
