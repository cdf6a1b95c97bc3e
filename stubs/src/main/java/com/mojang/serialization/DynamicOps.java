// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format (here only NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createByte(byte value);

    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    /** Keys keep their insertion order. */
    T createMap(Map<String, T> entries);

    T createList(List<T> elements);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<Map<String, T>> getMap(T input);

    DataResult<List<T>> getList(T input);

    <U> U convertTo(DynamicOps<U> outOps, T input);
}
