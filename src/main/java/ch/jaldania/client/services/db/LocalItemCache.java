/*
 * Caches, for each friend, what the user stored there, in three tables. item_metadata is keyed by
 * friend and id and holds the encrypted bytes, the entity's simple class name and the transmission
 * status. item_datablock holds friend and hash pairs, and cache_restore holds the time of the last
 * restore per friend. Writes use MERGE on the primary key, so repeating an add overwrites the row
 * instead of failing. Reads decrypt through MetadataMapper with the user's EncryptionService.
 * Every operation goes through withConnection, which opens a connection for that call alone and
 * turns SQLException into IllegalStateException.
 */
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

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the logged-in user has at each friend: the metadata with its transmission status, the datablock hashes and
 * when the cache was last restored from the friend. Kept in the user's database in the data folder; the metadata
 * stays encrypted, only its entity type is kept beside it.
 */
public class LocalItemCache {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final LoggedInUser loggedInUser;
    private final EncryptionService encryptionService;
    /**
     * Turns Metadata into an entity using the user's EncryptionService. It serves both to learn
     * the type name on write and to decrypt on read.
     */
    private final MetadataMapper metadataMapper = new MetadataMapper();
    private final String databaseUrl;

    public LocalItemCache(LoggedInUser loggedInUser, EncryptionService encryptionService, JaldaNiaPaths jaldaNiaPaths) {
        this.loggedInUser = loggedInUser;
        this.encryptionService = encryptionService;
        // kept open while the daemon runs, so that each call does not open the file again
        this.databaseUrl = "jdbc:h2:file:" + jaldaNiaPaths.getUserDatabase(loggedInUser.getId()) + ";DB_CLOSE_DELAY=-1";
        // All three tables are created before any other method can run. The lambda returns null
        // only because withConnection must return a value.
        withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS item_metadata (friend_id BIGINT NOT NULL, id UUID NOT NULL, type VARCHAR NOT NULL, "
                                  + "data VARBINARY NOT NULL, transmission_status VARCHAR NOT NULL, PRIMARY KEY (friend_id, id))");
                statement.execute("CREATE TABLE IF NOT EXISTS item_datablock (friend_id BIGINT NOT NULL, hash VARBINARY NOT NULL, PRIMARY KEY (friend_id, hash))");
                statement.execute("CREATE TABLE IF NOT EXISTS cache_restore (friend_id BIGINT PRIMARY KEY, restored TIMESTAMP NOT NULL)");
            }
            return null;
        });
    }

    public void add(Metadata metadata, UserInfo friend, TransmissionStatus transmissionStatus) {
        // The metadata is decrypted once only to learn its entity class, whose simple name goes
        // into the type column that getAllOfType filters on. If toEntity throws, nothing is
        // written.
        String type = metadataMapper.toEntity(metadata, encryptionService).getClass().getSimpleName();
        withConnection(connection -> insert(connection, metadata, type, friend, transmissionStatus));
    }

    private static Void insert(Connection connection, Metadata metadata, String type, UserInfo friend, TransmissionStatus transmissionStatus) throws SQLException {
        // KEY (friend_id, id) makes a second add of the same id for the same friend replace the
        // data, type and status. Adding the same item again with TRANSMITTED therefore updates its
        // status.
        try (PreparedStatement merge = connection.prepareStatement(
                "MERGE INTO item_metadata (friend_id, id, type, data, transmission_status) KEY (friend_id, id) VALUES (?, ?, ?, ?, ?)")) {
            merge.setLong(1, friend.id());
            merge.setObject(2, metadata.getId());
            merge.setString(3, type);
            merge.setBytes(4, metadata.getData());
            // The status is stored as the enum constant's name.
            merge.setString(5, transmissionStatus.name());
            merge.executeUpdate();
        }
        return null;
    }

    public void addDatablockHashes(Collection<byte[]> hashes, UserInfo friend) {
        withConnection(connection -> insertHashes(connection, hashes, friend));
    }

    private static Void insertHashes(Connection connection, Collection<byte[]> hashes, UserInfo friend) throws SQLException {
        // Duplicate hashes, within this batch or against rows already stored, merge into one row.
        // An empty collection runs an empty batch and writes nothing.
        try (PreparedStatement merge = connection.prepareStatement("MERGE INTO item_datablock (friend_id, hash) KEY (friend_id, hash) VALUES (?, ?)")) {
            for (byte[] hash : hashes) {
                merge.setLong(1, friend.id());
                merge.setBytes(2, hash);
                merge.addBatch();
            }
            merge.executeBatch();
        }
        return null;
    }

    public boolean hasDatablock(byte[] hash, UserInfo friend) {
        // The hash is compared as VARBINARY, by content, so equal bytes in a different array still
        // match.
        return !query("SELECT 1 FROM item_datablock WHERE friend_id = ? AND hash = ?", result -> 1, friend.id(), hash).isEmpty();
    }

    public List<byte[]> getDatablockHashes(UserInfo friend) {
        return query("SELECT hash FROM item_datablock WHERE friend_id = ?", result -> result.getBytes(1), friend.id());
    }

    /**
     * Empty if there is no such entity or it is not of the given type.
     */
    public <T extends AbstractBackupEntity> Optional<T> getDecrypted(UUID id, Class<T> type) {
        // The id is looked up without a friend filter, and LIMIT 1 decrypts only one row even when
        // several friends hold the same id.
        return query("SELECT id, data FROM item_metadata WHERE id = ? LIMIT 1", this::decrypt, id).stream()
                .filter(type::isInstance).map(type::cast).findFirst();
    }

    /**
     * Every entity this user has at the friend.
     */
    public List<AbstractBackupEntity> getAllDecrypted(UserInfo friend) {
        // Every row is decrypted. A row whose decryption throws makes the whole call throw.
        return query("SELECT id, data FROM item_metadata WHERE friend_id = ?", this::decrypt, friend.id());
    }

    public List<BackupConfiguration> getBackupConfigurations() {
        return getAllOfType(BackupConfiguration.class);
    }

    public List<BackupExecution> getBackupExecutions() {
        return getAllOfType(BackupExecution.class);
    }

    public Optional<BackupExecution> getLatestBackupExecution(BackupConfiguration backupConfiguration) {
        // Scans the executions of every friend, keeps those of this configuration and takes the
        // one that started latest. The result is empty when there are none.
        return getBackupExecutions().stream()
                .filter(execution -> execution.getBackupConfigurationId().equals(backupConfiguration.getId()))
                .max(Comparator.comparing(BackupExecution::getStartedTime));
    }

    private <T extends AbstractBackupEntity> List<T> getAllOfType(Class<T> type) {
        // Matches the simple class name that add stored, across all friends. The cast cannot fail
        // for rows stored by add or replaceAllFor, because the type column came from the decrypted
        // class.
        return query("SELECT id, data FROM item_metadata WHERE type = ?", this::decrypt, type.getSimpleName()).stream().map(type::cast).toList();
    }

    private AbstractBackupEntity decrypt(ResultSet result) throws SQLException {
        // Column 1 is the id and column 2 the encrypted data, in the order of the SELECT
        // statements that use this method.
        return metadataMapper.toEntity(new Metadata(result.getObject(1, UUID.class), result.getBytes(2)), encryptionService);
    }

    public void deleteAll(Collection<UUID> metadataIds, Collection<byte[]> datablockHashes, UserInfo friend) {
        withConnection(connection -> {
            // Ids or hashes the friend does not have delete nothing. The metadata batch runs
            // before the hash batch.
            try (PreparedStatement deleteMetadata = connection.prepareStatement("DELETE FROM item_metadata WHERE friend_id = ? AND id = ?");
                 PreparedStatement deleteHash = connection.prepareStatement("DELETE FROM item_datablock WHERE friend_id = ? AND hash = ?")) {
                for (UUID id : metadataIds) {
                    deleteMetadata.setLong(1, friend.id());
                    deleteMetadata.setObject(2, id);
                    deleteMetadata.addBatch();
                }
                for (byte[] hash : datablockHashes) {
                    deleteHash.setLong(1, friend.id());
                    deleteHash.setBytes(2, hash);
                    deleteHash.addBatch();
                }
                deleteMetadata.executeBatch();
                deleteHash.executeBatch();
            }
            return null;
        });
    }

    /**
     * Replaces what is known of the friend by what the friend holds, and records this as the last cache restore.
     * Metadata that is not a backup entity of this user (such as the ciphering data) is left out.
     */
    public void replaceAllFor(UserInfo friend, Collection<Metadata> metadata, Collection<byte[]> datablockHashes) {
        withConnection(connection -> {
            // Turning auto-commit off makes the deletes, the inserts and the restore time one
            // transaction, which the commit below applies as a whole.
            connection.setAutoCommit(false);
            try (PreparedStatement deleteMetadata = connection.prepareStatement("DELETE FROM item_metadata WHERE friend_id = ?");
                 PreparedStatement deleteHashes = connection.prepareStatement("DELETE FROM item_datablock WHERE friend_id = ?");
                 PreparedStatement restored = connection.prepareStatement("MERGE INTO cache_restore (friend_id, restored) KEY (friend_id) VALUES (?, ?)")) {
                deleteMetadata.setLong(1, friend.id());
                deleteMetadata.executeUpdate();
                deleteHashes.setLong(1, friend.id());
                deleteHashes.executeUpdate();
                for (Metadata item : metadata) {
                    // Metadata that toEntity cannot turn into an entity is logged and skipped,
                    // while the rest of the friend's data is still replaced.
                    try {
                        // Everything taken from the friend counts as TRANSMITTED, because the
                        // friend already holds it.
                        insert(connection, item, metadataMapper.toEntity(item, encryptionService).getClass().getSimpleName(), friend, TransmissionStatus.TRANSMITTED);
                    } catch (RuntimeException e) {
                        logger.debug("Leaving {} of {} out of the cache, it is no backup entity of this user", item, friend);
                    }
                }
                insertHashes(connection, datablockHashes, friend);
                restored.setLong(1, friend.id());
                // A LocalDateTime from the local clock, without zone, matching the column's
                // TIMESTAMP without time zone.
                restored.setObject(2, LocalDateTime.now());
                restored.executeUpdate();
                connection.commit();
            }
            return null;
        });
    }

    public boolean hasAnythingFor(UserInfo friend) {
        // The friend id is bound twice, once for each placeholder of the UNION. Any row in either
        // table gives true.
        return !query("SELECT 1 FROM item_metadata WHERE friend_id = ? UNION SELECT 1 FROM item_datablock WHERE friend_id = ?", result -> 1, friend.id(), friend.id()).isEmpty();
    }

    public Optional<LocalDateTime> getLastCacheRestore(UserInfo friend) {
        // friend_id is the primary key of cache_restore, so there is at most one row. The result
        // is empty for a friend that was never restored.
        return query("SELECT restored FROM cache_restore WHERE friend_id = ?", result -> result.getObject(1, LocalDateTime.class), friend.id()).stream().findFirst();
    }

    /**
     * Binds the parameters in order, maps each result row with row, and returns every mapped row
     * in a list, which is empty when nothing matches.
     */
    private <T> List<T> query(String sql, SqlFunction<ResultSet, T> row, Object... parameters) {
        return withConnection(connection -> {
            try (PreparedStatement select = connection.prepareStatement(sql)) {
                for (int i = 0; i < parameters.length; i++) {
                    // JDBC parameter indexes start at 1, so the array element at i goes to
                    // parameter i + 1.
                    select.setObject(i + 1, parameters[i]);
                }
                List<T> rows = new ArrayList<>();
                try (ResultSet result = select.executeQuery()) {
                    while (result.next()) {
                        rows.add(row.apply(result));
                    }
                }
                return rows;
            }
        });
    }

    private <T> T withConnection(SqlFunction<Connection, T> action) {
        // A connection is opened for each call and closed afterwards. The DB_CLOSE_DELAY setting
        // in the URL keeps the database itself open between calls.
        try (Connection connection = DriverManager.getConnection(databaseUrl)) {
            return action.apply(connection);
        } catch (SQLException e) {
            // Only SQLException is wrapped. Runtime exceptions from the action, such as a failed
            // decryption, pass through unchanged.
            throw new IllegalStateException("Could not use the local item cache at " + databaseUrl, e);
        }
    }

    /**
     * A function type that may throw SQLException, which java.util.function.Function does not
     * allow.
     */
    private interface SqlFunction<A, R> {
        R apply(A argument) throws SQLException;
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
            // Both prerequisites are declared so that build can take the user and its
            // EncryptionService from preRequiredTypes.
            return Set.of(LoggedInUser.class, EncryptionService.class);
        }

        @Override
        public LocalItemCache build(PreRequiredTypes preRequiredTypes) {
            return new LocalItemCache(preRequiredTypes.getRequiredType(LoggedInUser.class), preRequiredTypes.getRequiredType(EncryptionService.class), jaldaNiaPaths);
        }
    }
}
