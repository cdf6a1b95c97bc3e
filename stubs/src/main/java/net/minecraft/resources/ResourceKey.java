// Stand-in for Minecraft's ResourceKey: an id tied to the registry it belongs to.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** {@code registry} is the id of the registry the key belongs to. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public ResourceKey<Registry<T>> registryKey() {
        return createRegistryKey(registry);
    }
}
