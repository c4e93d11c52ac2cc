/*
 * Holds a folder of a backup as its name and the ids of its children, and converts it to and from
 * one name record plus one CHILD record per child, in list order. Children are referenced only by
 * id; resolving them into entities happens elsewhere.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ActualValueIsImmutable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Folder extends BackupItem {

    private static final byte NAME  = 'n';
    private static final byte CHILD = 'c';

    private final String name;
    @ActualValueIsImmutable private final List<UUID> children;

    public Folder(UUID id, String name, List<UUID> children) {
        super(id, (byte) 0);
        this.name = name;
        // List.copyOf makes the list unmodifiable and throws on a null child id.
        this.children = List.copyOf(children);
    }

    Folder(UUID id, ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String name = null;
        List<UUID> children = new ArrayList<>();
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME -> name = bytesToString(readBytes(metadata));
                case CHILD -> children.add(readUuid(metadata));
                default -> throw unknownTag("folder", metadata);
            }
        }
        this.name = Objects.requireNonNull(name);
        this.children = List.copyOf(children);
    }

    @Override
    protected byte[] getChildData() {
        byte[] nameBytes = stringToBytes(name);
        // A 5-byte header plus the name, then 17 bytes per child. For example, a 6-byte name and
        // three children give 11 + 51 = 62 bytes.
        var byteBuffer = ByteBuffer.allocate(5 + nameBytes.length + 17 * children.size());
        writeBytes(byteBuffer, NAME, nameBytes);
        children.forEach(child -> writeUuid(byteBuffer, CHILD, child));
        return byteBuffer.array();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The ids of the folders, files and symlinks within.
     */
    public List<UUID> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "Folder{" + name + ", " + children.size() + " children}";
    }
}
