package ch.jaldania.client.services.helpers;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

public class FileHelper {

    /**
     * Moves the folder with its content to target (which must not exist yet). Across file stores,
     * where a folder cannot be renamed, it is copied and then deleted.
     */
    public static void moveFolder(Path source, Path target) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        try {
            Files.move(source, target);
        } catch (DirectoryNotEmptyException e) {
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(source)) {
                paths = walk.toList();
            }
            for (Path path : paths) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            for (Path path : paths.reversed()) {
                Files.delete(path);
            }
        }
    }
}
