/*
 * Runs lowered optional-chaining code in Rhino to check how many times receivers run and what this
 * is.
 */
package com.weldaza.tsmodify.typescript.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

class TypeScriptSyntaxStripperTest {
    @Test
    void anOptionalChainCallsItsReceiverOnceAndKeepsThisForAnOptionalCall() {
        // n counts calls to f: three chains call it once each, so n is 3; f().m?.() must return o
        // itself, and f()?.x?.y is undefined, which join prints as empty.
        String lowered = TypeScriptSyntaxStripper.stripPostEs2015Syntax("var n = 0, o = { m: function() { return this; } };\n"
                + "function f() { n++; return o; }\n"
                + "[typeof f()?.m, f().m?.() === o, f()?.x?.y, n].join();");

        Context cx = Context.enter();
        try {
            assertEquals("function,true,,3",
                    Context.toString(cx.evaluateString(cx.initStandardObjects(), lowered, "lowered", 1, null)));
        } finally {
            Context.exit();
        }
    }
}
