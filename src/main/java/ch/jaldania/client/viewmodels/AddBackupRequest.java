/*
 * Request body for adding a backup of one directory to one friend, with optional exclude patterns.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public record AddBackupRequest(@JsonProperty("directory") @NotNull String directory, @JsonProperty("friend") @NotNull long friendId,
                               @JsonProperty("excludePatterns") @Nullable List<String> excludePatterns) {

    /**
     * Sets directory and excludePatterns to null and friendId to 0.
     */
    @Deprecated
    public AddBackupRequest() {
        this(null, 0, null);
    }

    /**
     * Returns an empty immutable list when no patterns were sent, so callers need no null check.
     */
    public List<String> excludePatternsOrEmpty() {
        return Optional.ofNullable(excludePatterns).orElseGet(List::of);
    }
}
