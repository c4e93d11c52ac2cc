package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.common.models.user.UserInfo;

/**
 * Finds, from the local cache, what this user has at a friend that no remaining backup uses.
 */
public class DanglingDataDetector {

    private final LocalItemCache localItemCache;

    public DanglingDataDetector(LocalItemCache localItemCache) {
        this.localItemCache = localItemCache;
    }

    /**
     * Everything at the friend that no backup configuration in the cache uses.
     */
    public DanglingData calculate(UserInfo friend) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    /**
     * What becomes unused at the friend once the given backup configuration is gone; the cache
     * still holds it.
     */
    public DanglingData calculate(UserInfo friend, BackupConfiguration removedBackupConfiguration) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }
}
