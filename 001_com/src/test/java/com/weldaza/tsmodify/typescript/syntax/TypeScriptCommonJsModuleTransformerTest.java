/*
 * Checks by exact output that the transformer rewrites ES module import and export statements into
 * CommonJS require calls and exports assignments, then runs transformed modules in Rhino to show
 * they link. Each case passes a source string through the static transform helper and compares the
 * whole result, so spacing, blank lines and the numbering of the generated module variables are
 * all part of what is checked. The last test builds a small require with a per-id cache inside one
 * Rhino scope and evaluates each module body as a Function of require, exports and module.
 */
package com.weldaza.tsmodify.typescript.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class TypeScriptCommonJsModuleTransformerTest {
    private static String transform(String source) {
        return TypeScriptCommonJsModuleTransformer.transform(source);
    }

    @Nested
    class Imports {
        @Test
        void defaultAndNamedBindingsReadOneRequiredModule() {
            // A default binding reads the module's own default property only when it exists,
            // otherwise the module object itself, so a CommonJS module without a default still
            // gives a value; the named binding c reads property b of the same variable.
            assertEquals("""
                    var __tsmodify_module_0 = require("./x");
                    var a = (__tsmodify_module_0 && Object.prototype.hasOwnProperty.call(__tsmodify_module_0, "default") ? __tsmodify_module_0.default : __tsmodify_module_0);
                    var c = __tsmodify_module_0.b;
                    """, transform("import a, { b as c } from './x';"));
        }

        @Test
        void sideEffectAndNamespaceImports() {
            // A side-effect import keeps only the require call and binds nothing, while a
            // namespace import binds the whole module object.
            assertEquals("require(\"./side\");\n", transform("import './side';"));
            assertEquals("var __tsmodify_module_0 = require(\"./ns\");\nvar ns = __tsmodify_module_0;\n",
                    transform("import * as ns from \"./ns\";"));
        }

        @Test
        void eachImportGetsItsOwnModuleVariable() {
            // Two imports give __tsmodify_module_0 and __tsmodify_module_1, so the counter rises
            // per import within one transform; the expected text has a blank line after each
            // rewritten import.
            assertEquals("""
                    var __tsmodify_module_0 = require("./a");
                    var x = __tsmodify_module_0.x;

                    var __tsmodify_module_1 = require("./b");
                    var y = __tsmodify_module_1.y;

                    """, transform("import { x } from './a';\nimport { y } from './b';\n"));
        }
    }

    @Nested
    class Exports {
        @Test
        void declarationsAreKeptAndAssignedToExports() {
            // Every declarator of a multi-name export gets its own exports assignment after the
            // unchanged declaration, and the comma inside [2, 3] does not split a declarator.
            assertEquals("let u = 1, v = [2, 3];\nexports.u = u;\nexports.v = v;\n", transform("export let u = 1, v = [2, 3];"));
            assertEquals("function twice(n) { return n * 2; }\nexports.twice = twice;\n",
                    transform("export function twice(n) { return n * 2; }"));
            assertEquals("class K {}\nexports.K = K;\n", transform("export class K {}"));
        }

        @Test
        void commasInsideTypeArgumentsDoNotStartDeclarators() {
            // The comma inside Map<string, number> sits in a type argument list, so only m and n
            // are exported and the type annotation stays in the output.
            assertEquals("const m: Map<string, number> = new Map(), n = 1;\nexports.m = m;\nexports.n = n;\n",
                    transform("export const m: Map<string, number> = new Map(), n = 1;"));
        }

        @Test
        void aComparisonEndsItsStatementLikeAnyOther() {
            // The < in 1 < 2 is a comparison, not an opened bracket, so the first statement still
            // ends at its semicolon and big is exported on its own.
            assertEquals("const small = 1 < 2;\nexports.small = small;\n\nconst big = 3;\nexports.big = big;\n",
                    transform("export const small = 1 < 2;\nexport const big = 3;"));
        }

        @Test
        void defaultExports() {
            // An expression default becomes a direct assignment, while a named function default
            // keeps its declaration and then assigns the function by name.
            assertEquals("exports.default = 42;\n", transform("export default 42;"));
            assertEquals("function main() {}\nexports.default = main;\n", transform("export default function main() {}"));
        }

        @Test
        void listsAndReExports() {
            // In a list the exported name is the one after as, so a is exported as b; a re-export
            // list requires the module first and reads the original name x from it.
            assertEquals("exports.b = a;\nexports.c = c;\n", transform("export { a as b, c };"));
            assertEquals("var __tsmodify_module_0 = require(\"./m\");\nexports.y = __tsmodify_module_0.x;\n",
                    transform("export { x as y } from './m';"));
            assertEquals("var __tsmodify_module_0 = require(\"./all\");\nexports.all = __tsmodify_module_0;\n",
                    transform("export * as all from './all';"));
        }
    }

    @Test
    void moduleSyntaxInStringsAndCommentsIsLeftAlone() {
        String source = "const s = \"import x from 'y'\";\n// export const no = 1;\n/* import z from 'z'; */";

        assertEquals(source, transform(source));
    }

    @Test
    void transformedModulesLinkWhenRun() {
        // main reaches extra only through the library's export *, so the run fails unless the star
        // re-export is followed.
        String library = transform("export const base = 40;\nexport default function add(n) { return base + n; }\nexport * from './extra';");
        String main = transform("import add, { base, extra } from './lib';\nexport const answer = add(2) + extra - base;");

        // Rhino binds a context to the current thread, so enter and exit are paired by the
        // try/finally.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // The harness stores each module in the cache before running its body, so a repeated
            // require returns the same exports object; LIB and MAIN are replaced by the
            // transformed code as single-quoted JavaScript literals.
            cx.evaluateString(scope, """
                    var sources = { './lib': LIB, './extra': 'exports.extra = 40; exports.default = "hidden";', './main': MAIN };
                    var cache = {};
                    function require(id) {
                        if (!cache[id]) {
                            var module = { exports: {} };
                            cache[id] = module;
                            new Function('require', 'exports', 'module', sources[id])(require, module.exports, module);
                        }
                        return cache[id].exports;
                    }
                    """.replace("LIB", quote(library)).replace("MAIN", quote(main)), "harness", 1, null);

            // add(2) is 40 + 2 = 42, extra adds 40 and base takes 40 away, so answer is 42 only if
            // the default, the named import and the star re-export all resolved.
            assertEquals(42.0, Context.toNumber(cx.evaluateString(scope, "require('./main').answer", "check", 1, null)));
            // export * copies every named export but not the other module's default
            assertEquals("function", Context.toString(cx.evaluateString(scope, "typeof require('./lib').default", "check", 1, null)));
        } finally {
            Context.exit();
        }
    }

    /**
     * Backslashes are escaped first, then single quotes and line breaks, so new Function sees the
     * original text; escaping backslashes last would double those just added for the quotes.
     */
    private static String quote(String code) {
        return "'" + code.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }
}
