package ch.jaldania.client.services.restore.data;

import java.nio.file.Path;
import java.util.UUID;

public final class RestoreTaskHelper {

    private RestoreTaskHelper() {
    }

    /**
     * The entry with the given name in the directory; a name that leads elsewhere ("..", "/x",
     * "a/../..") throws IllegalArgumentException.
     */
    public static Path resolveWithinDirectory(Path directory, String name) {
        var normalizedDirectory = directory.normalize();
        var resolved = normalizedDirectory.resolve(name).normalize();
        if (!normalizedDirectory.equals(resolved.getParent())) {
            throw new IllegalArgumentException(name + " is not a name within " + directory);
        }
        return resolved;
    }

    /**
     * A different suffix on every call, to append to a name that is taken.
     */
    public static String getFilenameAdaptionSuffix() {
        return "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
