/*
 * Checks that Metadata and Datablock entities, written under a temporary storage folder at their
 * own relative paths, can be read back from those paths alone, and that files in folders with the
 * right prefix but the wrong shape are not taken for entities. Every test writes through the
 * helper below.
 */
package ch.jaldania.common.clients.db.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoragePathsTest {
    @TempDir
    Path storage;

    /**
     * Resolves the relative path inside the temporary folder and creates its parent folders first,
     * because Files.write does not create missing folders.
     */
    private Path write(Path relative, byte[] data) throws IOException {
        Path file = storage.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    @Test
    void metadataReadsBackFromItsPath() throws IOException {
        var metadata = new Metadata(UUID.randomUUID(), new byte[] {4, 5, 6});
        Path file = write(metadata.getFilepath(), metadata.getData());

        // The first path element is the entity's folder, and metadata folders begin with m_.
        assertTrue(metadata.getFilepath().getName(0).toString().startsWith("m_"));
        var back = Metadata.fromPath(file).orElseThrow();
        assertEquals(metadata.getId(), back.getId());
        assertArrayEquals(metadata.getData(), back.getData());
        assertEquals(metadata.getId(), Metadata.idFromPath(file).orElseThrow());
    }

    @Test
    void datablockHashReadsBackFromItsPath() throws IOException {
        byte[] data = "block".getBytes();
        var datablock = new Datablock(Datablock.calculateHash(data), data);
        Path file = write(datablock.getFilepath(), data);

        // Datablock folders begin with d_ instead, which keeps the two kinds apart in one storage
        // folder.
        assertTrue(datablock.getFilepath().getName(0).toString().startsWith("d_"));
        assertArrayEquals(datablock.getHash(), Datablock.hashFromPath(file).orElseThrow());
    }

    @Test
    void otherFilesAreNoEntities() throws IOException {
        // Both folders carry a valid prefix, but the assertions below expect no entity, id or hash
        // from them, so a prefix alone is not enough.
        Path stray = write(Path.of("m_ab", "notes.txt"), new byte[1]);
        Path strayBlock = write(Path.of("d_zz", "notes.txt"), new byte[1]);

        assertTrue(Metadata.fromPath(stray).isEmpty());
        assertTrue(Metadata.idFromPath(stray.getParent()).isEmpty());
        assertTrue(Datablock.hashFromPath(strayBlock).isEmpty());
    }
}
