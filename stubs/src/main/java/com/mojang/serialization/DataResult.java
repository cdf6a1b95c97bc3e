// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> value;
    private final Optional<Supplier<String>> error;

    private DataResult(Optional<R> value, Optional<Supplier<String>> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value), Optional.empty());
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(Optional.empty(), Optional.of(message));
    }

    public boolean isSuccess() {
        return error.isEmpty();
    }

    public boolean isError() {
        return error.isPresent();
    }

    /** The value only when there was no error. */
    public Optional<R> result() {
        return isSuccess() ? value : Optional.empty();
    }

    /** Reports the error, if any, and hands back whatever value (complete or partial) there is. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        error.ifPresent(message -> onError.accept(message.get()));
        return value;
    }

    public Optional<String> errorMessage() {
        return error.map(Supplier::get);
    }

    public R getOrThrow() {
        if (error.isPresent()) {
            throw new IllegalStateException(error.get().get());
        }
        return value.orElseThrow();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(value.map(function), error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (value.isEmpty()) {
            return new DataResult<>(Optional.empty(), error);
        }
        DataResult<T> next = function.apply(value.get());
        return error.isEmpty() ? next : new DataResult<>(next.value, error);
    }

    @Override
    public String toString() {
        return error.map(message -> "DataResult.Error[" + message.get() + "]")
                .orElseGet(() -> "DataResult.Success[" + value.orElse(null) + "]");
    }
}
