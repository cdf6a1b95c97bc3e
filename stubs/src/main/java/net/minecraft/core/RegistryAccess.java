// Stand-in for Minecraft's RegistryAccess: a registry lookup provider built from a registry of registries.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return Optional.empty();
        }
    };

    /** A view over every registry listed in {@code registries}, such as BuiltInRegistries.REGISTRY. */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                return registries.getOptional(registryKey.identifier()).map(registry -> (Registry<T>) registry);
            }
        };
    }
}
