// Stand-in for KubeJS Rhino's JsonSerializable: only what this project calls.
package dev.latvian.mods.rhino.mod.util;

import com.google.gson.JsonElement;

public interface JsonSerializable {
	JsonElement toJsonJS();
}
