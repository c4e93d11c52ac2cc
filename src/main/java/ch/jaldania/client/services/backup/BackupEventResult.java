/*
 * Holds the outcome of one BackupEvent and can be built only through success and failed. isSuccess
 * depends only on whether an execution is present, so a failed result never holds one, and a
 * success holds neither a message nor a cause.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.entities.backup.BackupExecution;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * How a backup ended: a success carries its execution, a failure an optional message for the user
 * and the optional cause.
 */
public final class BackupEventResult {

    @Nullable
    private final BackupExecution backupExecution;
    @Nullable
    private final String userMessage;
    @Nullable
    private final Throwable exception;

    private BackupEventResult(@Nullable BackupExecution backupExecution, @Nullable String userMessage, @Nullable Throwable exception) {
        this.backupExecution = backupExecution;
        this.userMessage = userMessage;
        this.exception = exception;
    }

    public static BackupEventResult success(BackupExecution backupExecution) {
        return new BackupEventResult(backupExecution, null, null);
    }

    /**
     * Both arguments may be null. BackupEvent passes a null message for unexpected exceptions and
     * gives a message only when the storage limit is reached.
     */
    public static BackupEventResult failed(@Nullable String userMessage, @Nullable Throwable exception) {
        return new BackupEventResult(null, userMessage, exception);
    }

    public boolean isSuccess() {
        return backupExecution != null;
    }

    public Optional<BackupExecution> getBackupExecution() {
        return Optional.ofNullable(backupExecution);
    }

    public Optional<String> getUserMessage() {
        return Optional.ofNullable(userMessage);
    }

    public Optional<Throwable> getException() {
        return Optional.ofNullable(exception);
    }
}
