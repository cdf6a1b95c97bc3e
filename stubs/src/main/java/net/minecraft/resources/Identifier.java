// Stand-in for Minecraft's Identifier: a validated namespace:path id.
package net.minecraft.resources;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class Identifier {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]*");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]*");

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        // Throws IllegalArgumentException in this stub; the game throws its own identifier
        // exception type here, so a catch written for one of them misses the other.
        if (id == null) throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses {@code namespace:path}, or {@code path} alone in the minecraft namespace; throws on bad characters. */
    public static Identifier parse(String id) {
        Identifier parsed = tryParse(id);
        if (parsed == null) throw new IllegalArgumentException("Invalid identifier: " + id);
        return parsed;
    }

    public static @Nullable Identifier tryParse(@Nullable String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        return colon < 0 ? tryBuild(DEFAULT_NAMESPACE, id)
                : tryBuild(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }

    private static @Nullable Identifier tryBuild(String namespace, String path) {
        return NAMESPACE.matcher(namespace).matches() && PATH.matcher(path).matches() ? new Identifier(namespace, path) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
