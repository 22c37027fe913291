// Stand-in for NeoForge's PermissionNode: only what this project calls.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;

    /**
     * Ignores the dynamic context keys; NeoForge's node keeps them and returns them from
     * getDynamics.
     */
    public PermissionNode(String modID, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
                          PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modID + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return nodeName; }
    public PermissionType<T> getType() { return type; }
    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }


    @Override public boolean equals(Object o) { return o instanceof PermissionNode<?> n && n.nodeName.equals(nodeName); }
    @Override public int hashCode() { return nodeName.hashCode(); }
    @Override public String toString() { return nodeName; }
}
