/*
 * Runs KubeJS scripts through Game and checks the printed log. Each test writes a fresh kubejs
 * directory with Game.scripts, which deletes the old files first, then creates a Game, calls load
 * and asserts on the accumulated output. Tests that load TypeScript call assumeSwc first and are
 * skipped where that holds.
 */
package examples;

import static examples.Game.assumeSwc;
import static examples.Game.scripts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KubeJsStartTest {
	@Test
	void typedServerScriptRuns() throws Exception {
		assumeSwc();
		scripts("server_scripts/main.ts", """
				interface Greeting { text: string }
				const greeting: Greeting = { text: "typed hello" };
				console.info(greeting.text as string);
				""");

		var out = new Game().load();

		assertTrue(out.contains("[INFO] [server] typed hello\n"), out);
		// Only server_scripts was written, so load must have created shared_scripts itself.
		assertTrue(Files.isDirectory(KubeJSPaths.DIRECTORY.resolve("shared_scripts")));
	}

	@Test
	void modulesImportEachOtherAndRunOnce() throws Exception {
		assumeSwc();
		scripts("server_scripts/a.ts", """
				import twice, { add as plus } from "./lib/math";
				import * as all from "./lib/math";
				import { shout } from "./lib/reexport";
				import { tag } from "shared:tags";
				console.info(`${twice(4)} ${plus(1, 2)} ${all.add(2, 3)} ${shout("hi")} ${tag}`);
				""",
				"server_scripts/b.ts", "import { shout } from \"./lib/util\";\nconsole.info(shout(\"b\"));\n",
				"server_scripts/bare.ts", "import \"lodash\";\n",
				"server_scripts/lib/math.ts", "export function add(a: number, b: number): number { return a + b; }\n"
						+ "export default function twice(x: number): number { return x * 2; }\n",
				"server_scripts/lib/reexport.ts", "export * from \"./util\";\n",
				"server_scripts/lib/util.ts", "console.info(\"util runs\");\nexport const shout = (s: string): string => s.toUpperCase();\n",
				"shared_scripts/tags.ts", "export const tag: string = \"shared\";\n");

		var out = new Game().load();

		// twice(4) = 8, plus(1, 2) = 3, all.add(2, 3) = 5, shout("hi") = HI, and tag = shared
		// comes from shared_scripts through the shared: prefix.
		assertTrue(out.contains("[INFO] [server] 8 3 5 HI shared\n"), out);
		assertTrue(out.contains("[INFO] [server] B\n"), out);
		// util.ts is reached from b.ts directly and from a.ts through reexport.ts, yet its body
		// must print once. Splitting with limit -1 keeps a trailing empty piece, so pieces minus
		// one counts every occurrence.
		assertEquals(1, out.split("util runs", -1).length - 1, out);
		// The bare lodash import resolves to no file and is reported, while a.ts and b.ts still
		// print.
		assertTrue(out.contains("TS Modify error during module resolution (server) [source=server_scripts:bare.ts] [module=lodash] "
				+ "[requester=server_scripts:bare.ts]"), out);
	}

	@Test
	void errorsAreReportedWithTheirSource() throws Exception {
		scripts("server_scripts/events.js", """
				ServerEvents.loaded(e => console.info("fine"));
				ServerEvents.loaded(e => {
					throw new Error("handler failed");
				});
				""");

		var out = new Game().load();

		// The first handler's success does not hide the second one's throw, which is reported with
		// its event name and source.
		assertTrue(out.contains("[ERROR] Error in 'ServerEvents.loaded': TS Modify error during KubeJS event callback "
				+ "[source=server_scripts:events.js] at line 2: Error: handler failed"), out);

		// Placed after the .js check so that part still runs where the TypeScript half is skipped.
		assumeSwc();
		scripts("server_scripts/syntax.ts", "const ok: number = 1;\nconst broken: number = ;\n",
				"server_scripts/runs.ts", "import { value } from \"./lib/thrower\";\nconsole.info(value);\n",
				"server_scripts/lib/thrower.ts", "export const value = 1;\nthrow new Error(\"module body failed\");\n");

		out = new Game().load();

		// Column 24, counted from 1, is the semicolon in const broken: number = ;, where an
		// expression is missing, and the caret checked below sits under it.
		assertTrue(out.contains("TS Modify error during script preload (server) [source=syntax.ts] at line 2, column 24"), out);
		assertTrue(out.contains("2 | const broken: number = ;\n       |                        ^"), out);
		assertTrue(out.contains("TS Modify error during module execution [source=lib/thrower.ts] [module=server_scripts:lib/thrower.ts] "
				+ "[module-chain=server_scripts:runs.ts -> server_scripts:lib/thrower.ts]: Error: module body failed"), out);
	}

	@Test
	void reloadReadsChangedFilesFromDisk() throws Exception {
		assumeSwc();
		scripts("server_scripts/main.ts", "import { text } from \"shared:text\";\nconsole.info(text);\n",
				"shared_scripts/text.ts", "export const text: string = \"before\";\n");
		var game = new Game();
		game.load();

		Game.write("shared_scripts/text.ts", "export const text: string = \"after\";\n");
		var out = game.load();

		assertTrue(out.contains("[INFO] [server] before\n"), out);
		assertTrue(out.contains("Reloading scripts\n"), out);
		assertTrue(out.endsWith("[INFO] [server] after\nLoaded 1 server script(s)\nLoaded 0 client script(s)\n"), out);
		// The buffer keeps both loads' output, so the text after the last Reloading must show only
		// the value read from disk again, with no before.
		assertFalse(out.substring(out.lastIndexOf("Reloading")).contains("before"), out);
	}
}
