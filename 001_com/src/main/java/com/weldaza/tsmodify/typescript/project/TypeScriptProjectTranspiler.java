/*
 * Transpiles a directory tree of TypeScript into an output tree, from the command line or through
 * transpileProject. Roots are made absolute and checked, every regular file is gathered in
 * path-string order, and each is transpiled, skipped as a declaration file, or copied if the
 * config allows. A failing file either aborts the run or is collected into the result, depending
 * on failFast. main prints counts and exits with status 1 when failures were collected.
 */
package com.weldaza.tsmodify.typescript.project;

import com.weldaza.tsmodify.typescript.TypeScriptErrorReporter;
import com.weldaza.tsmodify.typescript.TypeScriptSourceTranspileResult;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileConfig;
import com.weldaza.tsmodify.typescript.TypeScriptTranspileException;
import com.weldaza.tsmodify.typescript.TypeScriptTranspiler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Offline TypeScript project transpiler.
 */
public final class TypeScriptProjectTranspiler {

    private TypeScriptProjectTranspiler() {
    }

    public static void main(String[] args) throws IOException {
        // Exit status 2 signals a wrong argument count.
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: TypeScriptProjectTranspiler <sourceRoot> <outputRoot> [--continue]");
            System.exit(2);
        }

        TypeScriptTranspileConfig config = TypeScriptTranspileConfig.PROJECT;
        // A third argument other than --continue leaves the project config unchanged; --continue
        // turns fail-fast off so every file is attempted.
        if (args.length == 3 && "--continue".equals(args[2])) {
            config = config.toBuilder().failFast(false).build();
        }

        TypeScriptProjectTranspileResult result = transpileProject(Path.of(args[0]), Path.of(args[1]), config);
        System.out.println("Processed " + result.files().size() + " file(s); transpiled "
                + result.transpiledFileCount() + " TypeScript file(s).");
        // Only collected failures reach this path; with fail-fast on, the first failure leaves
        // main as an exception instead.
        if (!result.successful()) {
            result.failures().forEach(failure -> System.err.println(failure.getMessage()));
            System.exit(1);
        }
    }

    public static TypeScriptProjectTranspileResult transpileProject(Path sourceRoot, Path outputRoot) throws IOException {
        return transpileProject(sourceRoot, outputRoot, TypeScriptTranspileConfig.PROJECT);
    }

    public static TypeScriptProjectTranspileResult transpileProject(Path sourceRoot,
                                                                    Path outputRoot,
                                                                    TypeScriptTranspileConfig config) throws IOException {
        // Normalising first lets validateRoots compare paths given relatively or with .. segments.
        Path normalizedSourceRoot = sourceRoot.toAbsolutePath().normalize();
        Path normalizedOutputRoot = outputRoot.toAbsolutePath().normalize();
        validateRoots(normalizedSourceRoot, normalizedOutputRoot);

        List<TypeScriptFileTranspileResult> files = new ArrayList<>();
        List<TypeScriptTranspileException> failures = new ArrayList<>();

        // The list is gathered and sorted before any output is written, so processing and failure
        // order are deterministic.
        for (Path sourcePath : collectSourceFiles(normalizedSourceRoot)) {
            try {
                TypeScriptFileTranspileResult result = transpileFile(normalizedSourceRoot, normalizedOutputRoot, sourcePath, config);
                // A null result means a declaration file or an uncopied non-TypeScript file;
                // neither appears in the result's files.
                if (result != null) {
                    files.add(result);
                }
            } catch (TypeScriptTranspileException failure) {
                if (config.failFast()) {
                    throw failure;
                }
                failures.add(failure);
            }
        }

        return new TypeScriptProjectTranspileResult(files, failures);
    }

    private static TypeScriptFileTranspileResult transpileFile(Path sourceRoot,
                                                               Path outputRoot,
                                                               Path sourcePath,
                                                               TypeScriptTranspileConfig config) {
        // The path relative to the source root is both the name given to the transpiler and the
        // layout mirrored in the output tree.
        Path relativePath = sourceRoot.relativize(sourcePath);
        String relativeFileName = relativePath.toString();
        try {
            if (TypeScriptTranspiler.isTranspilableTypeScriptFile(relativeFileName)) {
                String source = Files.readString(sourcePath, StandardCharsets.UTF_8);
                TypeScriptSourceTranspileResult output = TypeScriptTranspiler.transpileSource(relativeFileName, source, config);
                // The output keeps the same relative location under the name outputFileName
                // derives, and a source map, when present, goes beside it with .map appended.
                Path outputPath = outputRoot.resolve(TypeScriptTranspiler.outputFileName(relativeFileName));
                writeString(outputPath, output.code());
                if (output.sourceMap() != null) {
                    writeString(Path.of(outputPath.toString() + ".map"), output.sourceMap());
                }
                return new TypeScriptFileTranspileResult(sourcePath, outputPath, true, output.sourceMap());
            }

            // Checked only after the transpilable test, so declaration files produce no output and
            // no result.
            if (TypeScriptTranspiler.isTypeScriptDeclarationFile(relativeFileName)) {
                return null;
            }

            if (!config.copyNonTypeScriptFiles()) {
                return null;
            }

            // Copies mirror the relative path; REPLACE_EXISTING allows rerunning into an existing
            // output tree, and COPY_ATTRIBUTES carries file attributes across.
            Path outputPath = outputRoot.resolve(relativePath);
            Files.createDirectories(outputPath.getParent());
            Files.copy(sourcePath, outputPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return new TypeScriptFileTranspileResult(sourcePath, outputPath, false, null);
        } catch (IOException | RuntimeException e) {
            throw TypeScriptErrorReporter.projectFileFailure(sourcePath, e);
        }
    }

    /**
     * Missing parent directories are created first; an existing file is overwritten.
     */
    private static void writeString(Path outputPath, String value) throws IOException {
        Files.createDirectories(outputPath.getParent());
        Files.writeString(outputPath, value, StandardCharsets.UTF_8);
    }

    /**
     * Files.walk also yields directories, which the filter drops; try-with-resources closes the
     * walk stream.
     */
    private static List<Path> collectSourceFiles(Path sourceRoot) throws IOException {
        try (Stream<Path> stream = Files.walk(sourceRoot)) {
            return stream
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();
        }
    }

    /**
     * The source root must be an existing directory. Path.startsWith compares whole name elements,
     * so an output root of /src2 is not treated as inside /src.
     */
    private static void validateRoots(Path sourceRoot, Path outputRoot) throws IOException {
        if (!Files.isDirectory(sourceRoot)) {
            throw new IOException("TypeScript source root does not exist or is not a directory: " + sourceRoot);
        }
        if (outputRoot.equals(sourceRoot) || outputRoot.startsWith(sourceRoot)) {
            throw new IOException("TypeScript output root must not be the source root or a child of it: " + outputRoot);
        }
    }
}
