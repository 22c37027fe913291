// Stand-in for KubeJS's EventHandlerContainer: only what this project calls.
package dev.latvian.mods.kubejs.event;

public class EventHandlerContainer {
	public final String source;
	public final int line;

	public EventHandlerContainer(String source, int line) {
		this.source = source;
		this.line = line;
	}
}
