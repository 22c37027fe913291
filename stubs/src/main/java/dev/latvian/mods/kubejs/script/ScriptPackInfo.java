// Stand-in for KubeJS's ScriptPackInfo: only what this project calls.
package dev.latvian.mods.kubejs.script;

public class ScriptPackInfo {
	public final String namespace;

	public ScriptPackInfo(String namespace) {
		this.namespace = namespace;
	}
}
