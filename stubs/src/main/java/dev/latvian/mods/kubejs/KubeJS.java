// Stand-in for KubeJS's KubeJS: only what this project calls.
package dev.latvian.mods.kubejs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KubeJS {
	public static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

	private KubeJS() {
	}
}
