package ch.jaldania.common.models.optionals;

import org.jetbrains.annotations.Nullable;

/**
 * The server's old wrapper of a string that may be absent, superseded by Optional.
 */
public record OptionalString(@Nullable String value) {
}
