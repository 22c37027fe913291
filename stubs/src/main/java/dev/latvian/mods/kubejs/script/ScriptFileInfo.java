// Stand-in for KubeJS's ScriptFileInfo: only what this project calls.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.util.List;

public class ScriptFileInfo {
	public final ScriptPackInfo pack;
	public final String file;
	public List<String> lines = List.of();

	public ScriptFileInfo(ScriptPackInfo pack, String file) {
		this.pack = pack;
		this.file = file;
	}

	/**
	 * This stub only stores the lines; KubeJS's preload also reads the file's header properties,
	 * such as its priority.
	 */
	public void preload(ScriptSource source) throws IOException {
		lines = source.readSource(this);
	}
}
