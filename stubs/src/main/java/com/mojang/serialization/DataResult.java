// Stand-in for DataFixerUpper's DataResult: a value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class DataResult<R> {
    private final Optional<R> value;
    private final @Nullable Supplier<String> error;

    private DataResult(Optional<R> value, @Nullable Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value), null);
    }

    /**
     * Unlike DataFixerUpper, errors here carry no partial result, so resultOrPartial after an
     * error always yields empty.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), message);
    }

    public Optional<R> result() {
        return value;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return value;
    }

    public R getOrThrow() {
        return value.orElseThrow(() -> new IllegalStateException(error.get()));
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(value.map(function), error);
    }
}
