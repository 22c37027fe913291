// Stand-in for KubeJS's ScriptManager: only what this project calls.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

public class ScriptManager {
	public final ScriptType scriptType;
	public final Context context;
	public final Scriptable topLevelScope;
	public boolean firstLoad = true;
	public boolean canListenEvents;

	public ScriptManager(ScriptType scriptType) {
		this.scriptType = scriptType;
		this.context = new Context();
		this.topLevelScope = context.initStandardObjects();
	}
}
