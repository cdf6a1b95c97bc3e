// Stand-in for NeoForge's ICapabilityProvider: hands out a capability of an object.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, @Nullable C context);
}
