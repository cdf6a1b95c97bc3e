// Stand-in for DataFixerUpper's DynamicOps: a serialized format (here only NBT, so the codecs build tags directly).
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    /** Keys keep their insertion order. */
    T createMap(Map<String, T> entries);

    /** Throws when the input is not a map. */
    Map<String, T> getMap(T input);
}
