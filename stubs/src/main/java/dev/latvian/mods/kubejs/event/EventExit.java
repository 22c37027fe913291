// Stand-in for KubeJS's EventExit: only what this project calls.
package dev.latvian.mods.kubejs.event;

public class EventExit extends RuntimeException {
	public final EventResult.Type type;
	public final Object value;

	public EventExit(EventResult.Type type, Object value) {
		super(String.valueOf(value), value instanceof Throwable cause ? cause : null, false, false);
		this.type = type;
		this.value = value;
	}
}
