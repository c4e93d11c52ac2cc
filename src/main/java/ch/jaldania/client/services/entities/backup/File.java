/*
 * Holds one file of a backup and converts it to and from tag-prefixed records, the same way as the
 * other backup entities. Each datablock hash is its own record, and the order of these records is
 * the order of the list, so the content can be put back together in sequence. The presence of an
 * initialization vector alone decides whether the file counts as level-2 encrypted. Parsing reads
 * records until the buffer is empty and then checks the required ones.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ActualValueIsImmutable;
import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A file whose encrypted content lies at the friend in the datablocks named by their hashes, in order. A level-2
 * encrypted file carries its IV; otherwise the encrypted content starts with it.
 */
public class File extends BackupItem {

    private static final byte NAME                  = 'n';
    private static final byte SIZE                  = 's';
    private static final byte LAST_MODIFIED         = 'm';
    private static final byte DATABLOCK_HASH        = 'h';
    private static final byte ENCRYPTION_STRATEGY   = 'e';
    private static final byte INITIALIZATION_VECTOR = 'i';

    private final String name;
    private final long size;
    private final long lastModified;
    /**
     * List.copyOf in both constructors makes the list unmodifiable and rejects null hashes; the
     * byte arrays inside are not copied.
     */
    @ActualValueIsImmutable private final List<byte[]> datablockHashes;
    private final DecryptionStrategy encryptionStrategy;
    /**
     * Null for a file that is not level-2 encrypted; then no INITIALIZATION_VECTOR record is
     * written.
     */
    @Nullable private final byte[] initializationVector;

    /**
     * @param size         bytes of the unencrypted file
     * @param lastModified milliseconds since the epoch
     */
    public File(UUID id, String name, long size, long lastModified, List<byte[]> datablockHashes,
                DecryptionStrategy encryptionStrategy, byte @Nullable [] initializationVector) {
        super(id, (byte) 0);
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.datablockHashes = List.copyOf(datablockHashes);
        this.encryptionStrategy = encryptionStrategy;
        this.initializationVector = initializationVector;
    }

    File(UUID id, ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String name = null;
        Long size = null;
        Long lastModified = null;
        // Each DATABLOCK_HASH record appends to this list, so the record order becomes the list
        // order; a file with no hash records gets an empty list.
        List<byte[]> datablockHashes = new ArrayList<>();
        DecryptionStrategy encryptionStrategy = null;
        byte[] initializationVector = null;
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME -> name = bytesToString(readBytes(metadata));
                case SIZE -> size = metadata.getLong();
                case LAST_MODIFIED -> lastModified = metadata.getLong();
                case DATABLOCK_HASH -> datablockHashes.add(readBytes(metadata));
                // The strategy is stored as a single id byte and resolved through
                // DecryptionStrategy.getById.
                case ENCRYPTION_STRATEGY -> encryptionStrategy = DecryptionStrategy.getById(metadata.get());
                case INITIALIZATION_VECTOR -> initializationVector = readBytes(metadata);
                default -> throw unknownTag("file", metadata);
            }
        }
        this.name = Objects.requireNonNull(name);
        this.size = Objects.requireNonNull(size);
        this.lastModified = Objects.requireNonNull(lastModified);
        this.datablockHashes = List.copyOf(datablockHashes);
        this.encryptionStrategy = Objects.requireNonNull(encryptionStrategy);
        this.initializationVector = initializationVector;
    }

    @Override
    protected byte[] getChildData() {
        byte[] nameBytes = stringToBytes(name);
        // The size counts 5 plus the length per byte record, 9 per long record and 2 for the
        // strategy tag and id. For example, an 8-byte name, two 32-byte hashes and no IV give 13 +
        // 18 + 74 + 2 = 107 bytes.
        var byteBuffer = ByteBuffer.allocate(
                5 + nameBytes.length
                        + 2 * (1 + 8)  // size, last modified
                        + datablockHashes.stream().mapToInt(hash -> 5 + hash.length).sum()
                        + 1 + 1        // encryption strategy
                        + (initializationVector == null ? 0 : 5 + initializationVector.length));
        writeBytes(byteBuffer, NAME, nameBytes);
        byteBuffer.put(SIZE).putLong(size);
        byteBuffer.put(LAST_MODIFIED).putLong(lastModified);
        datablockHashes.forEach(hash -> writeBytes(byteBuffer, DATABLOCK_HASH, hash));
        byteBuffer.put(ENCRYPTION_STRATEGY).put(encryptionStrategy.getId());
        if (initializationVector != null) {
            writeBytes(byteBuffer, INITIALIZATION_VECTOR, initializationVector);
        }
        return byteBuffer.array();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Bytes of the unencrypted file.
     */
    public long getSize() {
        return size;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getLastModified() {
        return lastModified;
    }

    public List<byte[]> getDatablockHashes() {
        return datablockHashes;
    }

    public DecryptionStrategy getEncryptionStrategy() {
        return encryptionStrategy;
    }

    public Optional<byte[]> getInitializationVector() {
        return Optional.ofNullable(initializationVector);
    }

    /**
     * Decided only by whether an IV was given or read.
     */
    public boolean isLevel2Encrypted() {
        return initializationVector != null;
    }

    @Override
    public String toString() {
        return "File{" + name + ", " + size + " bytes, " + datablockHashes.size() + " datablocks}";
    }
}
