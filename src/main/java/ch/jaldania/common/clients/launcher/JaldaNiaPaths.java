package ch.jaldania.common.clients.launcher;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files of JaldaNia on this computer, in the data folder: the system property jaldania.folder,
 * by default ~/.jaldania.
 */
@ApplicationScoped
public class JaldaNiaPaths {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Path jaldaNiaFolder;

    public JaldaNiaPaths() {
        jaldaNiaFolder = Path.of(System.getProperty("jaldania.folder", Path.of(System.getProperty("user.home"), ".jaldania").toString()));
        try {
            Files.createDirectories(jaldaNiaFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the data folder " + jaldaNiaFolder, e);
        }
    }

    public Path getJaldaNiaFolder() {
        return jaldaNiaFolder;
    }

    public Path getConfigFile() {
        return jaldaNiaFolder.resolve("config.json");
    }

    /**
     * The H2 database of the user's own data (event history, local item cache); H2 adds the file ending.
     */
    public Path getUserDatabase(long userId) {
        return jaldaNiaFolder.resolve("user-" + userId).toAbsolutePath();
    }

    public Path getUpdateArtifact() {
        return jaldaNiaFolder.resolve("update.jar");
    }

    public Path getUpdateArtifactSignature() {
        return jaldaNiaFolder.resolve("update.jar.sig");
    }

    public Path getUpdateManifest() {
        return jaldaNiaFolder.resolve("update-manifest.json");
    }

    public Path getUpdateManifestSignature() {
        return jaldaNiaFolder.resolve("update-manifest.json.sig");
    }

    /**
     * The update, its signature and the manifest are downloaded; the updater checks them before it unpacks the update.
     */
    public boolean isUpdateReadyToUnpack() {
        return Files.isRegularFile(getUpdateArtifact()) && Files.isRegularFile(getUpdateArtifactSignature()) && Files.isRegularFile(getUpdateManifest());
    }

    /**
     * Lets only the owner read and write the file (or folder), where the file system has POSIX
     * permissions. A failure is only logged.
     */
    public static void restrictToOwner(Path path) {
        if (!path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        try {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(Files.isDirectory(path) ? "rwx------" : "rw-------"));
        } catch (IOException e) {
            logger.warn("Could not restrict " + path + " to its owner", e);
        }
    }

    @Override
    public String toString() {
        return "JaldaNiaPaths{" + jaldaNiaFolder + '}';
    }
}
