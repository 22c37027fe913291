// Stand-in for KubeJS's BindingsEvent: only what this project calls.
package dev.latvian.mods.kubejs.script;

public class BindingsEvent {
	public final ScriptManager manager;

	public BindingsEvent(ScriptManager manager) {
		this.manager = manager;
	}

	public void add(String name, Object value) {
		manager.context.addToScope(manager.topLevelScope, name, value);
	}
}
