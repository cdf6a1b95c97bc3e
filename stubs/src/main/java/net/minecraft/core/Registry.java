// Stand-in for Minecraft's Registry: an in-memory, writable id <-> value table.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's registries are frozen once loading ends and then reject new entries, and they give
 * each entry a numeric id; this stub never freezes and keeps no numeric ids, so register works at
 * any time.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key, id), value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    /** Adds an entry; an id or a value may be registered only once. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (!entryKey.registry().equals(key.identifier())) throw new IllegalArgumentException(entryKey + " is not in " + this);
        if (byId.containsKey(entryKey.identifier()) || byValue.containsKey(value)) {
            throw new IllegalStateException("Registered twice in " + this + ": " + entryKey.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    public @Nullable T getValue(@Nullable ResourceKey<T> entryKey) {
        return entryKey == null || !entryKey.registry().equals(key.identifier()) ? null : getValue(entryKey.identifier());
    }

    public Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey.registry().equals(key.identifier()) ? get(entryKey.identifier()) : Optional.empty();
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
        return get(entryKey).orElseThrow(() -> new IllegalStateException("Missing " + entryKey.identifier() + " in " + this));
    }

    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }

    public Stream<T> stream() {
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
