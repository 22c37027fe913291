// Stand-in for KubeJS's EventResult: only what this project calls.
package dev.latvian.mods.kubejs.event;

public final class EventResult {
	private EventResult() {
	}

	public enum Type {
		ERROR;

		public EventExit exit(Object value) {
			return new EventExit(this, value);
		}
	}
}
