package net.ixlatia.metrading.core;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * A deferred registry entry. The platform calls create() once while registering; get() hands out
 * that instance afterwards.
 */
public final class RegistryEntry<T> {
    private final Identifier id;
    private final Function<Identifier, T> factory;
    private T value;

    public RegistryEntry(Identifier id, Function<Identifier, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public Identifier id() {
        return id;
    }

    public T create() {
        value = factory.apply(id);
        return value;
    }

    /** Fails loudly when used before registration. */
    public T get() {
        return Objects.requireNonNull(value, () -> id + " is not registered yet");
    }
}
