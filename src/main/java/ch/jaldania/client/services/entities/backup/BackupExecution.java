/*
 * Holds one run of a backup configuration and converts it to and from the tag-prefixed records
 * that AbstractBackupEntity wraps with its type tag and version byte. The public constructor
 * builds a run in memory at implementation version 0. The package-private one is reached through
 * AbstractBackupEntity.fromData, which has already consumed the type tag; it reads the version
 * byte, then reads records until the buffer is empty. getChildData writes the records back in a
 * fixed order and leaves out the finished time when it is null.
 */
package ch.jaldania.client.services.entities.backup;

import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One run of a backup configuration, with the root folder it stored.
 */
public class BackupExecution extends AbstractBackupEntity {

    /**
     * Record tags only need to be unique within this entity, so 'c' and 'f' here do not clash with
     * the entity type tags of the same letters; changing one makes stored executions unreadable.
     */
    private static final byte BACKUP_CONFIGURATION = 'c';
    private static final byte STARTED_TIME         = 's';
    private static final byte FINISHED_TIME        = 'f';
    private static final byte ROOT_FOLDER          = 'r';
    private static final byte INCREMENT_BYTES      = 'i';
    private static final byte TOTAL_BYTES          = 't';

    private final UUID backupConfigurationId;
    private final ZonedDateTime startedTime;
    /**
     * Null when no finished time was recorded; then no FINISHED_TIME record is written, and none
     * is required when reading.
     */
    @Nullable private final ZonedDateTime finishedTime;
    private final UUID rootFolderId;
    private final long totalIncrementBytes;
    private final long totalBackupBytes;

    public BackupExecution(UUID id, UUID backupConfigurationId, ZonedDateTime startedTime, @Nullable ZonedDateTime finishedTime,
                           UUID rootFolderId, long totalIncrementBytes, long totalBackupBytes) {
        super(id, (byte) 0);
        this.backupConfigurationId = backupConfigurationId;
        this.startedTime = startedTime;
        this.finishedTime = finishedTime;
        this.rootFolderId = rootFolderId;
        this.totalIncrementBytes = totalIncrementBytes;
        this.totalBackupBytes = totalBackupBytes;
    }

    /**
     * Records may come in any order, and a repeated tag overwrites the earlier value. A record cut
     * short by the end of the buffer makes the ByteBuffer reads throw BufferUnderflowException.
     */
    BackupExecution(UUID id, ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        UUID backupConfigurationId = null;
        ZonedDateTime startedTime = null;
        ZonedDateTime finishedTime = null;
        UUID rootFolderId = null;
        // Boxed so that a missing record stays null and fails requireNonNull below, instead of
        // silently becoming 0.
        Long totalIncrementBytes = null;
        Long totalBackupBytes = null;
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case BACKUP_CONFIGURATION -> backupConfigurationId = readUuid(metadata);
                // Times are stored as the UTF-8 bytes of ZonedDateTime.toString and parsed back
                // with ZonedDateTime.parse, keeping the offset and zone.
                case STARTED_TIME -> startedTime = ZonedDateTime.parse(bytesToString(readBytes(metadata)));
                case FINISHED_TIME -> finishedTime = ZonedDateTime.parse(bytesToString(readBytes(metadata)));
                case ROOT_FOLDER -> rootFolderId = readUuid(metadata);
                case INCREMENT_BYTES -> totalIncrementBytes = metadata.getLong();
                case TOTAL_BYTES -> totalBackupBytes = metadata.getLong();
                default -> throw unknownTag("backup execution", metadata);
            }
        }
        // Every record except the finished time is required; a missing one throws
        // NullPointerException here.
        this.backupConfigurationId = Objects.requireNonNull(backupConfigurationId);
        this.startedTime = Objects.requireNonNull(startedTime);
        this.finishedTime = finishedTime;
        this.rootFolderId = Objects.requireNonNull(rootFolderId);
        this.totalIncrementBytes = Objects.requireNonNull(totalIncrementBytes);
        this.totalBackupBytes = Objects.requireNonNull(totalBackupBytes);
    }

    @Override
    protected byte[] getChildData() {
        byte[] startedBytes = stringToBytes(startedTime.toString());
        byte[] finishedBytes = finishedTime == null ? null : stringToBytes(finishedTime.toString());
        // The size must match the writes exactly, because array() returns the whole backing array:
        // 17 bytes per UUID record (tag plus two longs), 5 plus the length per byte record, and 9
        // per long record. For example, a 25-byte started time and no finished time give 34 + 30 +
        // 18 = 82 bytes.
        var byteBuffer = ByteBuffer.allocate(
                2 * 17  // configuration, root folder
                        + 5 + startedBytes.length
                        + (finishedBytes == null ? 0 : 5 + finishedBytes.length)
                        + 2 * (1 + 8));  // increment, total
        writeUuid(byteBuffer, BACKUP_CONFIGURATION, backupConfigurationId);
        writeBytes(byteBuffer, STARTED_TIME, startedBytes);
        if (finishedBytes != null) {
            writeBytes(byteBuffer, FINISHED_TIME, finishedBytes);
        }
        writeUuid(byteBuffer, ROOT_FOLDER, rootFolderId);
        byteBuffer.put(INCREMENT_BYTES).putLong(totalIncrementBytes);
        byteBuffer.put(TOTAL_BYTES).putLong(totalBackupBytes);
        return byteBuffer.array();
    }

    public UUID getBackupConfigurationId() {
        return backupConfigurationId;
    }

    public ZonedDateTime getStartedTime() {
        return startedTime;
    }

    @Nullable
    public ZonedDateTime getFinishedTime() {
        return finishedTime;
    }

    public UUID getRootFolderId() {
        return rootFolderId;
    }

    /**
     * Bytes sent to the friend in this run.
     */
    public long getTotalIncrementBytes() {
        return totalIncrementBytes;
    }

    /**
     * Bytes of everything this run's root folder holds.
     */
    public long getTotalBackupBytes() {
        return totalBackupBytes;
    }

    @Override
    public String toString() {
        return "BackupExecution{" +
                "configuration=" + backupConfigurationId +
                ", started=" + startedTime +
                ", finished=" + finishedTime +
                ", rootFolder=" + rootFolderId +
                '}';
    }
}
