// Stand-in for KubeJS's KubeJSPlugin: only what this project calls.
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.util.wrap.TypeWrappers;

public class KubeJSPlugin {
	public void init() {
	}

	public void registerBindings(BindingsEvent event) {
	}

	public void registerTypeWrappers(ScriptType type, TypeWrappers typeWrappers) {
	}

	public void clearCaches() {
	}
}
