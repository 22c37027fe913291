// Stand-in for NeoForge's PermissionDynamicContextKey: only what this project calls.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name) {
}
