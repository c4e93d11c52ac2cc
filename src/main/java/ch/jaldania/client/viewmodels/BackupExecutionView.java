/*
 * Describes a backup execution as JSON. The ZonedDateTime constructor turns its times into local
 * ones.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record BackupExecutionView(@NotNull @JsonProperty UUID id, @NotNull @JsonProperty UUID backupConfigurationId,
                                  @NotNull @JsonProperty LocalDateTime startedTime, @Nullable @JsonProperty LocalDateTime finishedTime,
                                  @NotNull @JsonProperty UUID rootFolderId) {

    /**
     * Like BackupConfigurationView, the times keep their wall-clock time and drop the zone.
     */
    public BackupExecutionView(UUID id, UUID backupConfigurationId, ZonedDateTime startedTime, @Nullable ZonedDateTime finishedTime, UUID rootFolderId) {
        // Example: a start at 14:00 with offset +02:00 becomes 14:00 without offset, not 12:00
        // UTC. An unfinished execution keeps finishedTime null.
        this(id, backupConfigurationId, startedTime.toLocalDateTime(), finishedTime == null ? null : finishedTime.toLocalDateTime(), rootFolderId);
    }
}
