// Stand-in for Forge's EventPriority: only what this project calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
	NORMAL,
	LOWEST
}
