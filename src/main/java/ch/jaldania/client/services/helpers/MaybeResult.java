/*
 * Holds either a result or an exception and is built only through success or failed. getOrThrow
 * rethrows the stored exception as the checked type E, or returns the result.
 */
package ch.jaldania.client.services.helpers;

import org.jetbrains.annotations.Nullable;

/**
 * Either a result or the checked exception that prevented it.
 */
public final class MaybeResult<T, E extends Exception> {

    @Nullable
    private final T result;
    @Nullable
    private final E exception;

    private MaybeResult(@Nullable T result, @Nullable E exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T, E extends Exception> MaybeResult<T, E> success(T result) {
        return new MaybeResult<>(result, null);
    }

    public static <T, E extends Exception> MaybeResult<T, E> failed(E exception) {
        return new MaybeResult<>(null, exception);
    }

    public T getOrThrow() throws E {
        // Only the exception decides the case: failed(null) behaves like a success and returns a
        // null result.
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
