/*
 * Runs TypeScriptProjectTranspiler as its own program in a child JVM, on source trees written
 * under a temporary directory. Each test then checks the exit code, stdout, stderr and the files
 * left in the output tree. The run helper builds the java command from this JVM's home and class
 * path, sends both streams to temp files and reads them back. write and writeProject lay out the
 * sources, and filesUnder lists the output in sorted order for exact comparison. Tests that need
 * SWC's native library are skipped on aarch64 rather than failing.
 */
package com.weldaza.tsmodify.typescript.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the transpiler as its own program, in a child JVM, and reads what it leaves behind. */
class TypeScriptProjectTranspilerProgramTest {
    /**
     * JUnit gives each test a fresh directory, so the sources, the output roots and the captured
     * streams of one test never mix with another's.
     */
    @TempDir
    Path dir;

    @Test
    void missingArgumentPrintsUsageAndExitsWithTwo() throws Exception {
        // Only the source root is passed, so the required output root is missing.
        Run run = run(dir.toString());

        assertEquals(2, run.exitCode());
        assertTrue(run.stderr().contains("Usage: TypeScriptProjectTranspiler <sourceRoot> <outputRoot> [--continue]"), run.stderr());
    }

    @Test
    void copiesOtherFilesAndWritesNothingForDeclarations() throws Exception {
        // write returns the file's path, so src.getParent() below is the src directory.
        Path src = write("src/globals.d.ts", "declare const VERSION: string;\n");
        write("src/data/settings.json", "{ \"name\": \"demo\" }\n");

        Run run = run(src.getParent().toString(), dir.resolve("out").toString());

        assertEquals(0, run.exitCode(), run.stderr());
        // The declaration file is not counted as processed and nothing is transpiled, so only
        // settings.json counts.
        assertEquals("Processed 1 file(s); transpiled 0 TypeScript file(s).", run.stdout().strip());
        assertEquals("{ \"name\": \"demo\" }\n", Files.readString(dir.resolve("out/data/settings.json")));
        // The output holds the copied JSON alone, and no file at all comes from globals.d.ts.
        assertEquals(List.of(dir.resolve("out/data/settings.json")), filesUnder(dir.resolve("out")));
    }

    @Test
    void transpilesProjectToJavaScriptWithJsSpecifiers() throws Exception {
        assumeSwcLoads();
        Path src = writeProject();

        Run run = run(src.toString(), dir.resolve("out").toString());

        assertEquals(0, run.exitCode(), run.stderr());
        // Of the four source files, three are processed, since the .d.ts file is left out, and two
        // of those are TypeScript.
        assertEquals("Processed 3 file(s); transpiled 2 TypeScript file(s).", run.stdout().strip());
        String main = Files.readString(dir.resolve("out/main.js"));
        // The .ts specifier in the import is rewritten to .js. The type annotations and the
        // type-only Shape import are stripped.
        assertTrue(main.contains("\"./lib/shapes.js\""), main);
        assertFalse(main.contains("shapes.ts") || main.contains(": number") || main.contains("Shape"), main);
        String shapes = Files.readString(dir.resolve("out/lib/shapes.js"));
        assertTrue(shapes.contains("export function square(side)"), shapes);
        assertFalse(shapes.contains("interface") || shapes.contains(": number"), shapes);
        // filesUnder sorts its paths, so lib/shapes.js comes before main.js and settings.json.
        assertEquals(List.of(dir.resolve("out/lib/shapes.js"), dir.resolve("out/main.js"), dir.resolve("out/settings.json")),
                filesUnder(dir.resolve("out")));
    }

    @Test
    void syntaxErrorStopsTheRunAndContinueReportsItWithExitOne() throws Exception {
        assumeSwcLoads();
        Path src = writeProject();
        // A declaration with no initializer adds a syntax error to the otherwise valid project.
        write("src/broken.ts", "const total: number = ;\n");

        Run stopped = run(src.toString(), dir.resolve("stopped").toString());

        // Without --continue the error ends the run with exit code 1. No summary line is printed
        // and main.js is not written.
        assertEquals(1, stopped.exitCode());
        assertTrue(stopped.stderr().contains("SWC transpilation [source=broken.ts]"), stopped.stderr());
        assertFalse(stopped.stdout().contains("Processed"), stopped.stdout());
        assertFalse(Files.exists(dir.resolve("stopped/main.js")));

        Run continued = run(src.toString(), dir.resolve("continued").toString(), "--continue");

        // With --continue the other files are still written and summed up, and broken.ts counts in
        // neither number. The exit code stays 1 so that the error is still signalled.
        assertEquals(1, continued.exitCode());
        assertEquals("Processed 3 file(s); transpiled 2 TypeScript file(s).", continued.stdout().strip());
        assertTrue(continued.stderr().contains("SWC transpilation [source=broken.ts]"), continued.stderr());
        assertTrue(Files.exists(dir.resolve("continued/main.js")));
    }

    private static void assumeSwcLoads() {
        // An assumption that fails skips the test instead of failing it.
        Assumptions.assumeTrue(!"aarch64".equals(System.getProperty("os.arch")), "swc4j serves no arm64 native library");
    }

    private Path writeProject() throws IOException {
        // Holds an exported interface and a typed function, and both must lose their type syntax
        // in the output.
        write("src/lib/shapes.ts", """
                export interface Shape {
                    name: string;
                    area(): number;
                }

                export function square(side: number): Shape {
                    return { name: "square", area: (): number => side * side };
                }
                """);
        // Imports with a .ts specifier and a type-only binding, which the run must rewrite and
        // drop.
        write("src/main.ts", """
                import { square, type Shape } from "./lib/shapes.ts";

                const shapes: Shape[] = [square(2), square(3)];
                const total: number = shapes.reduce((sum: number, shape: Shape) => sum + shape.area(), 0);
                console.log(`total area ${total}`);
                """);
        write("src/globals.d.ts", "declare const console: { log(message: string): void };\n");
        write("src/settings.json", "{ \"name\": \"demo\" }\n");
        return dir.resolve("src");
    }

    private Path write(String relative, String text) throws IOException {
        Path path = dir.resolve(relative);
        Files.createDirectories(path.getParent());
        // Parent directories are created first so nested paths such as src/lib/shapes.ts can be
        // written. writeString returns the path it wrote.
        return Files.writeString(path, text);
    }

    private static List<Path> filesUnder(Path root) throws IOException {
        // Files.walk keeps directory handles open, so its stream is closed by try-with-resources.
        try (var files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private Run run(String... args) throws Exception {
        // Uses the running JVM's own java launcher and class path, so the child can load the
        // transpiler and its dependencies.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                TypeScriptProjectTranspiler.class.getName()));
        command.addAll(List.of(args));
        // Output goes to files rather than pipes, so the child cannot stall on a full pipe buffer
        // while the test waits for it.
        Path stdout = Files.createTempFile(dir, "stdout", ".txt");
        Path stderr = Files.createTempFile(dir, "stderr", ".txt");
        Process process = new ProcessBuilder(command).redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start();
        // waitFor returns false when two minutes pass, and the assertion then fails the test.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the transpiler did not finish");
        Run run = new Run(process.exitValue(), Files.readString(stdout), Files.readString(stderr));
        Files.delete(stdout);
        Files.delete(stderr);
        return run;
    }

    /**
     * Holds the exit code and the full text of both streams from one child run.
     */
    private record Run(int exitCode, String stdout, String stderr) {
    }
}
