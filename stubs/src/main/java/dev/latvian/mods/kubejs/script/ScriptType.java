// Stand-in for KubeJS's ScriptType: only what this project calls.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.KubeJSPaths;

import java.nio.file.Path;

public enum ScriptType {
	STARTUP("startup"),
	SERVER("server"),
	CLIENT("client");

	public static final ScriptType[] VALUES = values();

	public final String name;
	public final Path path;

	ScriptType(String name) {
		this.name = name;
		this.path = KubeJSPaths.DIRECTORY.resolve(name + "_scripts");
	}
}
