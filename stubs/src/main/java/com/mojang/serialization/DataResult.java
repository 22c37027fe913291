// Stand-in for DataFixerUpper's DataResult: only what this project calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String message;

    private DataResult(R value, String message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public Optional<R> result() { return Optional.ofNullable(message == null ? value : null); }
    public Optional<String> errorMessage() { return Optional.ofNullable(message); }
    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }

    public R getOrThrow() {
        if (message != null) throw new IllegalStateException(message);
        return value;
    }

    /**
     * An error always gives an empty Optional here, since this stub keeps no partial value, unlike
     * DataFixerUpper, which returns the partial result when one was given.
     */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) onError.accept(message);
        return result();
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return message == null ? success(f.apply(value)) : new DataResult<>(null, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return message == null ? f.apply(value) : new DataResult<>(null, message);
    }
}
