/*
 * Checks that the mapper turns stored metadata back into the entity that produced it. The entity's
 * bytes are encrypted with one key and wrapped by fromEncryptedBytes, then toEntity decrypts and
 * decodes them with the encryption service it is given. Two ciphering data sets drafted once for
 * the class give a matching and a foreign key.
 */
package ch.jaldania.client.services.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataMapperTest {
    @TempDir
    static Path folder;
    static EncryptionService encryptionService;
    static EncryptionService othersEncryptionService;
    private final MetadataMapper mapper = new MetadataMapper();

    @BeforeAll
    static void keys() {
        System.setProperty("jaldania.folder", folder.toString());
        encryptionService = CipheringDataService.draftNew(new JaldaNiaPaths()).buildEncryptionService();
        // A second draft under the same folder gives a different key, which stands for another
        // user's.
        othersEncryptionService = CipheringDataService.draftNew(new JaldaNiaPaths()).buildEncryptionService();
    }

    /**
     * Builds metadata the way it would be stored: the entity id plus its encrypted bytes.
     */
    private Metadata encrypt(UUID id, byte[] data) {
        return mapper.fromEncryptedBytes(id, encryptionService.encrypt(data));
    }

    @Test
    void fileReadsBackFromItsEncryptedMetadata() {
        // A size above 65,535 and a timestamp beyond the int range check that wide numbers
        // survive; the two hashes have different lengths.
        var file = new File(UUID.randomUUID(), "notes.txt", 70_000, 1_700_000_000_000L,
                List.of(new byte[32], new byte[] {1, 2, 3}), EncryptionStrategy.getBest(), new byte[] {9, 8, 7});

        // toEntity returns the general entity type and finds the concrete kind from the data,
        // hence the cast.
        var back = (File) mapper.toEntity(encrypt(file.getId(), file.getData()), encryptionService);

        assertEquals(file.getId(), back.getId());
        assertEquals("notes.txt", back.getName());
        assertEquals(70_000, back.getSize());
        assertEquals(1_700_000_000_000L, back.getLastModified());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getDatablockHashes().get(1));
        assertArrayEquals(new byte[] {9, 8, 7}, back.getInitializationVector().orElseThrow());
    }

    @Test
    void configurationReadsBackOnlyWithItsKey() {
        // The exclude patterns travel inside the encrypted configuration.
        var configuration = new BackupConfiguration(UUID.randomUUID(), "/home/alice", 7, List.of("*.tmp", "cache/**"));
        Metadata metadata = encrypt(configuration.getId(), configuration.getData());

        var back = (BackupConfiguration) mapper.toEntity(metadata, encryptionService);

        assertEquals("/home/alice", back.getBackupRoot());
        assertEquals(7, back.getFriend());
        assertEquals(List.of("*.tmp", "cache/**"), back.getExcludePatterns());
        // Decrypting with a foreign key must raise IllegalArgumentException rather than yield an
        // entity.
        assertThrows(IllegalArgumentException.class, () -> mapper.toEntity(metadata, othersEncryptionService));
    }
}
