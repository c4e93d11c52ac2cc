/*
 * Holds a symlink of a backup, made of its name, its modification time in milliseconds and its
 * target string. It converts these to and from three tag-prefixed records. When parsing, the
 * records may come in any order, but all three are required.
 */
package ch.jaldania.client.services.entities.backup;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

public class Symlink extends BackupItem {

    private static final byte NAME          = 'n';
    private static final byte LAST_MODIFIED = 'm';
    private static final byte TARGET        = 't';

    private final String name;
    private final long lastModified;
    private final String target;

    /**
     * @param lastModified milliseconds since the epoch
     */
    public Symlink(UUID id, String name, long lastModified, String target) {
        super(id, (byte) 0);
        this.name = name;
        this.lastModified = lastModified;
        this.target = target;
    }

    /**
     * A repeated tag overwrites the earlier value, an unknown one throws through unknownTag, and a
     * missing record fails requireNonNull below.
     */
    Symlink(UUID id, ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String name = null;
        Long lastModified = null;
        String target = null;
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME -> name = bytesToString(readBytes(metadata));
                case LAST_MODIFIED -> lastModified = metadata.getLong();
                case TARGET -> target = bytesToString(readBytes(metadata));
                default -> throw unknownTag("symlink", metadata);
            }
        }
        this.name = Objects.requireNonNull(name);
        this.lastModified = Objects.requireNonNull(lastModified);
        this.target = Objects.requireNonNull(target);
    }

    @Override
    protected byte[] getChildData() {
        byte[] nameBytes = stringToBytes(name);
        byte[] targetBytes = stringToBytes(target);
        // The size is 5 plus the name, 9 for the modification time and 5 plus the target. For
        // example, a 4-byte name and a 10-byte target give 9 + 9 + 15 = 33 bytes.
        var byteBuffer = ByteBuffer.allocate(5 + nameBytes.length + 1 + 8 + 5 + targetBytes.length);
        writeBytes(byteBuffer, NAME, nameBytes);
        byteBuffer.put(LAST_MODIFIED).putLong(lastModified);
        writeBytes(byteBuffer, TARGET, targetBytes);
        return byteBuffer.array();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * The path the link points to, as the link holds it.
     */
    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "Symlink{" + name + " -> " + target + '}';
    }
}
