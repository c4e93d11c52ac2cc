package ch.jaldania.client.services.entities.backup;

import java.util.UUID;

/**
 * A folder, file or symlink within a backup.
 */
public abstract class BackupItem extends AbstractBackupEntity {

    protected BackupItem(UUID id, byte implementationVersion) {
        super(id, implementationVersion);
    }

    public abstract String getName();
}
