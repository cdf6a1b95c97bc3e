// Stand-in for DataFixerUpper's Codec: a pair of functions that write a value to, and read it from, a DynamicOps format.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
