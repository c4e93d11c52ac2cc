package ch.jaldania.client.services.entities.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An entity of a backup, stored encrypted at the friend as metadata under its id. Its data is a type tag, the
 * implementation version and the tag-prefixed records of the child class.
 */
public abstract class AbstractBackupEntity {

    /**
     * Type tags in the serialized metadata. Changing one makes previously stored entities unreadable.
     */
    private static final byte BACKUP_CONFIGURATION = 'c';
    private static final byte BACKUP_EXECUTION     = 'x';
    private static final byte FOLDER               = 'd';
    private static final byte FILE                 = 'f';
    private static final byte SYMLINK              = 'l';

    @NotNull private final UUID id;
    private final byte implementationVersion;

    protected AbstractBackupEntity(UUID id, byte implementationVersion) {
        this.id = id;
        this.implementationVersion = implementationVersion;
    }

    /**
     * Reads an entity back from the bytes of {@link #getData()}.
     */
    public static AbstractBackupEntity fromData(UUID id, byte[] data) {
        var metadata = ByteBuffer.wrap(data);
        return switch (metadata.get()) {
            case BACKUP_CONFIGURATION -> new BackupConfiguration(id, metadata);
            case BACKUP_EXECUTION -> new BackupExecution(id, metadata);
            case FOLDER -> new Folder(id, metadata);
            case FILE -> new File(id, metadata);
            case SYMLINK -> new Symlink(id, metadata);
            default -> throw new IllegalArgumentException("Could not unpack metadata " + id + ", unknown type " + (char) data[0]);
        };
    }

    public UUID getId() {
        return id;
    }

    @JsonIgnore
    public byte[] getData() {
        byte[] childData = getChildData();
        return ByteBuffer.allocate(2 + childData.length).put(getTypeTag()).put(implementationVersion).put(childData).array();
    }

    protected abstract byte[] getChildData();

    private byte getTypeTag() {
        return switch (this) {
            case BackupConfiguration _ -> BACKUP_CONFIGURATION;
            case BackupExecution _ -> BACKUP_EXECUTION;
            case Folder _ -> FOLDER;
            case File _ -> FILE;
            case Symlink _ -> SYMLINK;
            default -> throw new IllegalStateException("Unknown backup entity: " + getClass());
        };
    }

    /**
     * Reads the version byte that follows the type tag.
     */
    protected static byte getImplementationVersion(ByteBuffer metadata) {
        return metadata.get();
    }

    protected static byte[] stringToBytes(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    protected static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the tag, the length as an int and the bytes: 5 + length bytes.
     */
    protected static void writeBytes(ByteBuffer byteBuffer, byte tag, byte[] bytes) {
        byteBuffer.put(tag).putInt(bytes.length).put(bytes);
    }

    /**
     * Reads what {@link #writeBytes} wrote after its tag.
     */
    protected static byte[] readBytes(ByteBuffer metadata) {
        byte[] bytes = new byte[metadata.getInt()];
        metadata.get(bytes);
        return bytes;
    }

    /**
     * Writes the tag and the UUID: 17 bytes.
     */
    protected static void writeUuid(ByteBuffer byteBuffer, byte tag, UUID uuid) {
        byteBuffer.put(tag).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    }

    protected static UUID readUuid(ByteBuffer metadata) {
        return new UUID(metadata.getLong(), metadata.getLong());
    }

    /**
     * For the tag just read; steps back one byte so the message can name it.
     */
    protected static RuntimeException unknownTag(String entityName, ByteBuffer metadata) {
        metadata.position(metadata.position() - 1);
        return new RuntimeException("Could not unpack '" + entityName + "' metadata, unknown ID " + (char) metadata.get());
    }
}
