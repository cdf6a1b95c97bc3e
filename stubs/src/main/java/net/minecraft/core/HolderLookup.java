// Stand-in for Minecraft's HolderLookup: access to registries by their keys.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        /**
         * Minecraft's provider gives a RegistryLookup view; this stub gives the Registry itself.
         */
        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
        }

        default <T> Holder.Reference<T> holderOrThrow(ResourceKey<T> key) {
            return lookupOrThrow(key.registryKey()).getOrThrow(key);
        }
    }
}
