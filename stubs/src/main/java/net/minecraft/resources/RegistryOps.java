// Stand-in for Minecraft's RegistryOps: a DynamicOps that also carries registry lookups for codecs that need them.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.HolderLookup;

public record RegistryOps<T>(DynamicOps<T> delegate, HolderLookup.Provider registries) implements DynamicOps<T> {
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate, registries);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public Map<String, T> getMap(T input) {
        return delegate.getMap(input);
    }
}
