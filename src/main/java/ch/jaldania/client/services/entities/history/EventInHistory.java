package ch.jaldania.client.services.entities.history;

import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.common.models.user.UserInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Something that happened with a friend, and the backup it concerns, if any.
 */
public record EventInHistory(String title, UserInfo friend, @Nullable BackupConfiguration backupConfiguration) {
}
