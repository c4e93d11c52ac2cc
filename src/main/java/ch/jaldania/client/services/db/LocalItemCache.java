package ch.jaldania.client.services.db;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * What the logged-in user has at each friend: the metadata with its transmission status, the datablock hashes and
 * when the cache was last restored from the friend. Kept in the user's database in the data folder.
 */
public class LocalItemCache {

    private final LoggedInUser loggedInUser;
    private final EncryptionService encryptionService;
    private final JaldaNiaPaths jaldaNiaPaths;

    public LocalItemCache(LoggedInUser loggedInUser, EncryptionService encryptionService, JaldaNiaPaths jaldaNiaPaths) {
        this.loggedInUser = loggedInUser;
        this.encryptionService = encryptionService;
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    public void add(Metadata metadata, UserInfo friend, TransmissionStatus transmissionStatus) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    /**
     * Empty if there is no such entity or it is not of the given type.
     */
    public <T extends AbstractBackupEntity> Optional<T> getDecrypted(UUID id, Class<T> type) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public List<BackupConfiguration> getBackupConfigurations() {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public List<BackupExecution> getBackupExecutions() {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public Optional<BackupExecution> getLatestBackupExecution(BackupConfiguration backupConfiguration) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public void deleteAll(Collection<UUID> metadataIds, Collection<byte[]> datablockHashes, UserInfo friend) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public boolean hasAnythingFor(UserInfo friend) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    public Optional<LocalDateTime> getLastCacheRestore(UserInfo friend) {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    @Override
    public String toString() {
        return "LocalItemCache{" +
                "user=" + loggedInUser +
                '}';
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<LocalItemCache> {

        private final JaldaNiaPaths jaldaNiaPaths;

        @Inject
        public Factory(JaldaNiaPaths jaldaNiaPaths) {
            this.jaldaNiaPaths = jaldaNiaPaths;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(LoggedInUser.class, EncryptionService.class);
        }

        @Override
        public LocalItemCache build(PreRequiredTypes preRequiredTypes) {
            return new LocalItemCache(preRequiredTypes.getRequiredType(LoggedInUser.class), preRequiredTypes.getRequiredType(EncryptionService.class), jaldaNiaPaths);
        }
    }
}
