/*
 * Flattens the different kinds of backup nodes into one JSON shape. The GUI gets a single record
 * type, with the kind in type and related nodes, such as rootFolderId and children, given as
 * UUIDs.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One node of a backup as the GUI browses it; each type fills only its own fields, the others are null.
 */
public record BackupEntityView(@NotNull @JsonProperty UUID id,
                               @NotNull @JsonProperty Type type,
                               @Nullable @JsonProperty String name,
                               @Nullable @JsonProperty String backupRoot,
                               @Nullable @JsonProperty Long friend,
                               @Nullable @JsonProperty UUID backupConfigurationId,
                               @Nullable @JsonProperty LocalDateTime startedTime,
                               @Nullable @JsonProperty LocalDateTime finishedTime,
                               @Nullable @JsonProperty UUID rootFolderId,
                               @Nullable @JsonProperty List<UUID> children,
                               @Nullable @JsonProperty Long lastModified,
                               @Nullable @JsonProperty Long size,
                               @Nullable @JsonProperty String target) {

    /**
     * Jackson writes these constants by name, so renaming one changes the JSON the GUI receives.
     */
    public enum Type {
        BACKUP_CONFIGURATION, BACKUP_EXECUTION, FOLDER, FILE, SYMLINK
    }
}
