// Stand-in for DataFixerUpper's DataResult: only what this mod and the host stand-in use.
package com.mojang.serialization;

import java.util.Optional;

/** A value, or an error message in its place. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Takes the message itself; DataFixerUpper's takes a Supplier.
     */
    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty for an error. */
    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }
}
