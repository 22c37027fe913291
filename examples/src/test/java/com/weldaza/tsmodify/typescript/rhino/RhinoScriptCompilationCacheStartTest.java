/*
 * Loads server and client scripts that both import one shared module, then checks the shared
 * module's wrapped body is in the Rhino compilation cache. It also checks that compiling that body
 * again returns the very same object, and that the cache holds no more entries than the configured
 * maximum.
 */
package com.weldaza.tsmodify.typescript.rhino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldaza.tsmodify.typescript.module.TypeScriptModuleRegistry;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import examples.Game;

import org.junit.jupiter.api.Test;

class RhinoScriptCompilationCacheStartTest {
	@Test
	void sharedModuleBodyCompilesOnceInACacheOfTheConfiguredSize() throws Exception {
		Game.assumeSwc();
		Game.scripts("server_scripts/a.ts", "import { greet } from \"shared:greet\";\nconsole.info(greet(\"server\"));\n",
				"client_scripts/b.ts", "import { greet } from \"shared:greet\";\nconsole.info(greet(\"client\"));\n",
				"shared_scripts/greet.ts", "export const greet = (who: string): string => \"hi \" + who;\n");
		// Empties the cache first so the entry count at the end reflects only this load.
		RhinoScriptCompilationCache.clearForTests();

		var out = new Game().load();

		assertTrue(out.contains("[INFO] [server] hi server\n") && out.contains("[INFO] [client] hi client\n"), out);
		var source = TypeScriptModuleRegistry.getSource(ScriptType.CLIENT, "shared:greet.ts");
		// The lookup is given this text, so it has to match the module wrapper used at load
		// character for character, or containsForTests would report a miss.
		var factory = "(function(require, exports, module) {\n" + source.body() + "\n})";
		var context = new ScriptManager(ScriptType.CLIENT).context;
		assertTrue(RhinoScriptCompilationCache.containsForTests(context, factory, source.sourceName(), 1));
		var compiled = RhinoScriptCompilationCache.compile(context, factory, source.sourceName(), 1, null);
		// The second compile must return the cached object rather than a fresh compilation.
		assertSame(compiled, RhinoScriptCompilationCache.compile(context, factory, source.sourceName(), 1, null));
		// a.ts, greet.ts and b.ts were compiled; the examples' surefire sets tsmodify.rhino.scriptCache.maxEntries=2
		assertEquals(2, RhinoScriptCompilationCache.entryCountForTests());
	}
}
