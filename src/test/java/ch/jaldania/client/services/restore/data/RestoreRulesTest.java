/*
 * Checks the rules a restore follows. A file name may only resolve to a direct entry of the target
 * directory. The suffix for taken names differs on every call. A file stored without an IV in its
 * metadata is rebuilt from datablocks whose stream starts with the IV. The rebuilding test
 * encrypts random data and cuts IV plus ciphertext into hashed blocks. It then restores through a
 * lookup by hash and compares content, modification time and received-byte progress.
 */
package ch.jaldania.client.services.restore.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.events.progress.ProgressState;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreRulesTest {
    @TempDir
    static Path folder;

    @Test
    void aNameResolvesOnlyToAnEntryOfTheDirectoryAndTakenNamesGetChangingSuffixes() {
        // "x/.." normalizes to the folder itself, so "photos" resolves straight inside it.
        assertEquals(folder.resolve("photos"), RestoreTaskHelper.resolveWithinDirectory(folder.resolve("x/.."), "photos"));
        // Each name escapes the directory, is absolute, contains a separator or is the directory
        // itself, so each must be rejected.
        for (String name : List.of("..", "/etc", "a/../..", "sub/a.txt", ".")) {
            assertThrows(IllegalArgumentException.class, () -> RestoreTaskHelper.resolveWithinDirectory(folder, name), name);
        }
        // Two calls differ, so repeated name clashes get different suffixes.
        assertNotEquals(RestoreTaskHelper.getFilenameAdaptionSuffix(), RestoreTaskHelper.getFilenameAdaptionSuffix());
    }

    @Test
    void aFileWithoutIvIsReadFromItsDatablocksWhichStartWithTheIv() throws Exception {
        System.setProperty("jaldania.folder", folder.toString());
        var encryptionService = CipheringDataService.draftNew(new JaldaNiaPaths()).buildEncryptionService();
        byte[] plain = new byte[150_000];
        new Random(1).nextBytes(plain);
        var encrypted = encryptionService.encrypt(() -> new ByteArrayInputStream(plain));
        var ivAndData = new ByteArrayOutputStream();
        // The IV is written first, the ciphertext after it: the layout of a file whose IV sits in
        // its data.
        ivAndData.write(encrypted.iv());
        encrypted.encryptedData().transferTo(ivAndData);
        // the first datablock holds only a part of the IV
        Map<String, byte[]> datablocks = new HashMap<>();
        List<byte[]> hashes = new ArrayList<>();
        byte[] all = ivAndData.toByteArray();
        // The first block takes bytes 0 to 5 and each later one up to 65,536 bytes, the last one
        // shorter.
        for (int start = 0, end = 5; start < all.length; start = end, end = Math.min(all.length, end + 65_536)) {
            byte[] block = Arrays.copyOfRange(all, start, end);
            hashes.add(Datablock.calculateHash(block));
            // Keyed by hex because byte arrays do not compare by content as map keys.
            datablocks.put(HexFormat.of().formatHex(hashes.getLast()), block);
        }
        // The null IV tells the restore to read it from the start of the data.
        var file = new File(UUID.randomUUID(), "old.bin", plain.length, 1_600_000_000_000L, hashes, encrypted.encryptionStrategy(), null);
        var progress = new EventProgressTree();
        Path target = folder.resolve("restored/old.bin");

        // The restore fetches each datablock by its hash through the lookup and decrypts with the
        // same service.
        new RestoreEncryptedFileWithoutIvTask(file, null, target, progress, null)
                .restore(hash -> datablocks.get(HexFormat.of().formatHex(hash)), encryptionService);

        assertArrayEquals(plain, Files.readAllBytes(target));
        // The modification time comes from the File entity.
        assertEquals(1_600_000_000_000L, Files.getLastModifiedTime(target).toMillis());
        // Progress counts plaintext bytes received: 150,000, the full file.
        assertEquals(plain.length, progress.getNumberOfBytes(ProgressState.RECEIVED));
    }
}
