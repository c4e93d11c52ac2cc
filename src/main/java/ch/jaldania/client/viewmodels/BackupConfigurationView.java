/*
 * Read-only view of one backup configuration, with its due time, past executions and exclude
 * patterns.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

public record BackupConfigurationView(@NotNull @JsonProperty UUID id, @NotNull @JsonProperty String backupRoot, @NotNull @JsonProperty long friend, @NotNull @JsonProperty LocalDateTime dueTime,
                                      @NotNull @JsonProperty String displayName,
                                      @ActualValueIsImmutable @NotNull @JsonProperty List<BackupExecutionView> backupExecutions,
                                      @ActualValueIsImmutable @NotNull @JsonProperty List<String> excludePatterns) {

    /**
     * Keeps only the local date and time of the zoned due time without converting it, so 10:00 at
     * +02:00 stays 10:00 with the offset dropped. List.copyOf makes unmodifiable copies that later
     * changes to the caller's lists don't reach, and it throws NullPointerException if a list or
     * any element is null.
     */
    public BackupConfigurationView(UUID id, String backupRoot, long friend, ZonedDateTime dueTime, String displayName, List<BackupExecutionView> backupExecutions, List<String> excludePatterns) {
        this(id, backupRoot, friend, dueTime.toLocalDateTime(), displayName, List.copyOf(backupExecutions), List.copyOf(excludePatterns));
    }
}
