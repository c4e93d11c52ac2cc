/*
 * Holds an immutable backup configuration: a root path, a friend number and exclude patterns. It
 * serializes these as tagged records in getChildData and parses them back in the package-private
 * ByteBuffer constructor. Each record starts with a one-byte tag. Strings are written through the
 * inherited writeBytes, and friend is written as a tag plus an eight-byte long. Changing the
 * configuration means building a new object, as withExcludePatterns does, keeping the same id.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ActualValueIsImmutable;

import jakarta.validation.constraints.NotNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

@Schema(description = "configuration of a backup")  // appears in OpenAPI schema
public class BackupConfiguration extends AbstractBackupEntity {

    /**
     * Record tags; each must stay distinct, because the parser dispatches on the first byte of
     * every record.
     */
    private static final byte BACKUP_ROOT_ID        = 'r';
    private static final byte BACKUP_FRIEND         = 'f';
    private static final byte BACKUP_EXCLUDE_PATTERN= 'e';

    @NotNull private final String             backupRoot;
    @NotNull private final long               friend;
    @NotNull @ActualValueIsImmutable private final List<String> excludePatterns;


    public BackupConfiguration(UUID id, String backupRoot, long friend) {
        this(id, backupRoot, friend, List.of());
    }

    public BackupConfiguration(UUID id, String backupRoot, long friend, List<String> excludePatterns) {
        // Objects built in code pass implementation version 0; parsed objects take the version
        // from the metadata.
        super(id, (byte)0);
        this.backupRoot  = backupRoot;
        this.friend      = friend;
        // List.copyOf keeps later changes to the caller's list out of this object, and it throws
        // NullPointerException on a null pattern.
        this.excludePatterns = List.copyOf(excludePatterns);
    }

    BackupConfiguration(UUID id, ByteBuffer metadata) {
        // The version is read from the same buffer through getImplementationVersion before the
        // loop starts reading tags.
        super(id, getImplementationVersion(metadata));
        String backupRoot = null;
        // Boxed so that a missing friend record stays null and is caught by requireNonNull below.
        Long   friend     = null;
        List<String> excludePatterns = new ArrayList<>();

        // Records may come in any order. A repeated root or friend record overwrites the earlier
        // value, and repeated exclude patterns accumulate in order.
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case BACKUP_ROOT_ID :
                    backupRoot = bytesToString(readBytes(metadata));
                    break;
                case BACKUP_FRIEND :
                    friend     = metadata.getLong();
                    break;
                case BACKUP_EXCLUDE_PATTERN:
                    excludePatterns.add(bytesToString(readBytes(metadata)));
                    break;
                default :
                    // Steps back one byte so that the error message can read the unknown tag
                    // again.
                    metadata.position(metadata.position()-1);
                    throw new RuntimeException("Could not unpack 'backup configuration' metadata: "+new String(metadata.array())+", unknown ID "+(char)metadata.get());
            }
        }
        // A buffer without a root or friend record fails here with NullPointerException.
        this.backupRoot   = Objects.requireNonNull(backupRoot);
        this.friend       = Objects.requireNonNull(friend);
        this.excludePatterns = List.copyOf(excludePatterns);
    }


    @Override
    protected byte[] getChildData() {
        var backupRootByteArray = stringToBytes(backupRoot);
        var excludePatternByteArrays = excludePatterns.stream().map(AbstractBackupEntity::stringToBytes).toList();
        // The capacity must match exactly what is written below. A root of 4 bytes and two 3-byte
        // patterns need (5+4)+(1+8)+(5+3)+(5+3) = 34 bytes; writing more than the capacity
        // overflows the buffer.
        var byteBuffer = ByteBuffer.allocate(
                5+backupRootByteArray.length
                        +1+8  // friend
                        +excludePatternByteArrays.stream().mapToInt(bytes -> 5+bytes.length).sum());
        writeBytes(byteBuffer, BACKUP_ROOT_ID, backupRootByteArray);
        byteBuffer.put(BACKUP_FRIEND);
        byteBuffer.putLong(friend);
        excludePatternByteArrays.forEach(bytes -> writeBytes(byteBuffer, BACKUP_EXCLUDE_PATTERN, bytes));
        return byteBuffer.array();
    }

    public String getBackupRoot() {
        return backupRoot;
    }

    public long getFriend() {
        return friend;
    }

    /**
     * Returns the unmodifiable copy itself, so callers cannot change it.
     */
    public List<String> getExcludePatterns() {
        return excludePatterns;
    }

    public BackupConfiguration withExcludePatterns(List<String> excludePatterns) {
        return new BackupConfiguration(getId(), backupRoot, friend, excludePatterns);
    }


    @Override
    public String toString() {
        return "BackupConfiguration{" +
               "root="+ backupRoot +
               ", friend="+ friend +
               ", excludePatterns="+ excludePatterns +
               '}';
    }
}
