// Stand-in for DataFixerUpper's MapCodec: a codec that reads and writes entries of an enclosing map.
package com.mojang.serialization;

import java.util.Map;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this value's entries to {@code output}. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output);

    /** A codec for a value with no fields: it writes nothing and always reads back {@code value}. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return DataResult.success(output);
            }
        };
    }

    /** Views a codec that writes maps as a MapCodec; a value must encode to a map. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return codec.parse(ops, ops.createMap(input));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> output) {
                return codec.encodeStart(ops, input).map(encoded -> {
                    output.putAll(ops.getMap(encoded));
                    return output;
                });
            }
        };
    }
}
