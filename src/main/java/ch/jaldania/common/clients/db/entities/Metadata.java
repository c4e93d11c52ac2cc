/*
 * Maps encrypted backup entities to files in a friend's store and back: filepathFromId builds the
 * relative path from an id, idFromPath accepts only a path that this mapping produces, and
 * fromPath then reads that file's bytes.
 */
package ch.jaldania.common.clients.db.entities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/**
 * An encrypted backup entity, stored at a friend under its id: {@code m_<first two characters of the id>/<id>}.
 */
public class Metadata {

    private static final String FOLDER_PREFIX = "m_";

    private final UUID id;
    private final byte[] data;

    @Deprecated
    public Metadata() {
        this(new UUID(0, 0), new byte[0]);
    }

    public Metadata(UUID id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public UUID getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public Path getFilepath() {
        return filepathFromId(id);
    }

    public static Path filepathFromId(UUID id) {
        String name = id.toString();
        // The folder takes the first two characters of the lower-case id string, so an id starting
        // with 3f lands in m_3f/<id>.
        return Path.of(FOLDER_PREFIX + name.substring(0, 2), name);
    }

    /**
     * Empty for a path that is not a metadata file, or that cannot be read.
     */
    public static Optional<Metadata> fromPath(Path path) {
        return idFromPath(path).flatMap(id -> {
            try {
                return Optional.of(new Metadata(id, Files.readAllBytes(path)));
            } catch (IOException e) {
                return Optional.empty();
            }
        });
    }

    public static Optional<UUID> idFromPath(Path path) {
        try {
            UUID id = UUID.fromString(path.getFileName().toString());
            // UUID.fromString also parses short forms such as 1-2-3-4-5, whose toString differs,
            // so this check rejects those names as well as any file outside its m_ folder.
            return path.endsWith(filepathFromId(id)) ? Optional.of(id) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "Metadata{" + id + ", " + data.length + " bytes}";
    }
}
