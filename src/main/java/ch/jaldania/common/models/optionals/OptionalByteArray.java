package ch.jaldania.common.models.optionals;

import org.jetbrains.annotations.Nullable;

/**
 * The server's old wrapper of a byte array that may be absent, superseded by Optional.
 */
public record OptionalByteArray(byte @Nullable [] value) {
}
