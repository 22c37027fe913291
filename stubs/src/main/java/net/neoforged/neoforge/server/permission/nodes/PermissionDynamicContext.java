// Stand-in for NeoForge's PermissionDynamicContext: only what this project calls.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(String name, T value) {
}
