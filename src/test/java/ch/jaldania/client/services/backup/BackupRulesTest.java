/*
 * Checks backup rules that run without a server: which relative paths the exclude patterns ignore,
 * when the next backup falls due, how the display names of backup roots are shortened, which
 * metadata and datablocks no remaining backup reaches, and that ending a datablock stream early
 * closes the source file. The dangling-data and datablock tests build an encryption service from
 * freshly drafted ciphering data. They point the jaldania.folder system property at the temporary
 * folder before creating JaldaNiaPaths, so every file lands inside it.
 */
package ch.jaldania.client.services.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.backup.deleter.DanglingData;
import ch.jaldania.client.services.backup.deleter.DanglingDataDetector;
import ch.jaldania.client.services.backup.indexer.IgnoreRules;
import ch.jaldania.client.services.backup.transmission.BackupDataFactory;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRulesTest {
    /**
     * Static, so one temporary directory serves the whole class; two tests set jaldania.folder to
     * it.
     */
    @TempDir
    static Path folder;

    @Test
    void excludePatternsMatchTheRelativePathOrTheNameAndInvalidOnesAreNamed() {
        // "*.tmp" is matched against the file name, so a/b/x.tmp is ignored; "photos/raw" has to
        // match the whole relative path, so other/photos/raw is kept; x.tmp.txt ends in .txt and
        // matches neither.
        var rules = new IgnoreRules(List.of("*.tmp", "photos/raw"));
        assertTrue(rules.isIgnored(Path.of("a/b/x.tmp")));
        assertTrue(rules.isIgnored(Path.of("photos/raw")));
        assertFalse(rules.isIgnored(Path.of("other/photos/raw")));
        assertFalse(rules.isIgnored(Path.of("x.tmp.txt")));
        // invalidPatterns returns the patterns that cannot be used, in input order, and null
        // counts among them; "[a" has an unclosed bracket. Arrays.asList is needed because List.of
        // rejects null elements.
        assertEquals(Arrays.asList("[a", null), IgnoreRules.invalidPatterns(Arrays.asList("*.jpg", "[a", null)));
    }

    @Test
    void aBackupIsDueOneDayAfterItsLatestExecutionFinished() {
        var finished = ZonedDateTime.parse("2024-03-04T10:00:00+01:00");
        // Started at 09:00 and finished at 10:00 (+01:00), so the expected due date is
        // 2024-03-05T10:00+01:00. The second execution has a null finish time, meaning it is still
        // running.
        var execution = new BackupExecution(UUID.randomUUID(), UUID.randomUUID(), finished.minusHours(1), finished, UUID.randomUUID(), 0, 0);
        var unfinished = new BackupExecution(UUID.randomUUID(), UUID.randomUUID(), finished, null, UUID.randomUUID(), 0, 0);
        assertEquals(Optional.of(finished.plusDays(1)), BackupScheduler.getBackupDueDate(Optional.of(execution)));
        // A running latest execution gives no due date, so no new backup is scheduled on top of
        // it.
        assertEquals(Optional.empty(), BackupScheduler.getBackupDueDate(Optional.of(unfinished)));
        // With no execution at all, the result is empty as well.
        assertEquals(Optional.empty(), BackupService.getBackupDueDate(Optional.empty()));
    }

    @Test
    void displayNamesTakeAsFewLastSegmentsAsMakeThemUnique() {
        // Both photos roots end in "photos", so each needs two segments (user1/photos,
        // mydisk/photos); documents is unique with one. "/photos" has no second segment to add, so
        // it keeps its full absolute path.
        var roots = List.of(Path.of("/home/user1/photos"), Path.of("/media/user1/mydisk/photos"), Path.of("/home/user2/documents"), Path.of("/photos"));
        assertEquals(List.of("user1/photos", "mydisk/photos", "documents", "/photos"),
                roots.stream().map(root -> BackupService.calculateDisplayName(root, roots)).toList());
    }

    @Test
    void danglingDataIsWhatNoRemainingBackupReaches() {
        // Must be set before JaldaNiaPaths is created, so the cache and key files resolve under
        // the temporary folder.
        System.setProperty("jaldania.folder", folder.toString());
        var paths = new JaldaNiaPaths();
        var cipheringDataService = CipheringDataService.draftNew(paths);
        var encryptionService = cipheringDataService.buildEncryptionService();
        // The cache belongs to user 1 and stores every entry under the friend it was sent to.
        var cache = new LocalItemCache(new LoggedInUser(new UserInfo(1, "a@example.org"), cipheringDataService), encryptionService, paths);
        var friend = new UserInfo(2, "b@example.org");
        var otherFriend = new UserInfo(3, "c@example.org");

        // Hashes 1 and 2 are reached from both roots, 3 only through the first root's subfolder,
        // and 4 only from the second root; hash 5 belongs to no file.
        var shared = file("shared", 1, 2);
        var onlyFirst = file("first", 3);
        var onlySecond = file("second", 4);
        var subfolder = new Folder(UUID.randomUUID(), "sub", List.of(onlyFirst.getId()));
        var firstRoot = new Folder(UUID.randomUUID(), "root", List.of(shared.getId(), subfolder.getId()));
        var secondRoot = new Folder(UUID.randomUUID(), "root", List.of(shared.getId(), onlySecond.getId()));
        var first = new BackupConfiguration(UUID.randomUUID(), "/first", friend.id());
        var second = new BackupConfiguration(UUID.randomUUID(), "/second", friend.id());
        var firstExecution = execution(first, firstRoot);
        var secondExecution = execution(second, secondRoot);
        // A folder that no execution names as its root, like one left over by a run that never
        // finished.
        var leftOverFromAFailedRun = new Folder(UUID.randomUUID(), "root", List.of());
        var factory = new BackupDataFactory();
        for (AbstractBackupEntity entity : List.of(shared, onlyFirst, onlySecond, subfolder, firstRoot, secondRoot, first, second, firstExecution, secondExecution, leftOverFromAFailedRun)) {
            cache.add(factory.createMetadata(entity, encryptionService), friend, TransmissionStatus.TRANSMITTED);
        }
        // The entries and hash 6 stored for friend 3 must not show up in the result for friend 2,
        // since the calculation is per friend.
        cache.add(factory.createMetadata(new Folder(UUID.randomUUID(), "root", List.of()), encryptionService), otherFriend, TransmissionStatus.TRANSMITTED);
        cache.addDatablockHashes(List.of(hash(1), hash(2), hash(3), hash(4), hash(5)), friend);
        cache.addDatablockHashes(List.of(hash(6)), otherFriend);

        // While both configurations remain, only the unreached folder and hash 5 dangle.
        assertDangling(Set.of(leftOverFromAFailedRun.getId()), Set.of(5), new DanglingDataDetector(cache).calculate(friend));
        // Dropping the first configuration also frees its execution, root, subfolder, the file
        // only it reaches, and hash 3. The shared file and hashes 1, 2 and 4 stay because the
        // second root still reaches them.
        assertDangling(Set.of(leftOverFromAFailedRun.getId(), first.getId(), firstExecution.getId(), firstRoot.getId(), subfolder.getId(), onlyFirst.getId()),
                Set.of(3, 5), new DanglingDataDetector(cache).calculate(friend, first));
    }

    @Test
    void closingTheDatablocksOfAFileEarlyClosesTheFile() throws Exception {
        System.setProperty("jaldania.folder", folder.toString());
        var encryptionService = CipheringDataService.draftNew(new JaldaNiaPaths()).buildEncryptionService();
        var closed = new AtomicBoolean();
        // Records the close so the test can tell whether the factory released the source stream.
        var file = new ByteArrayInputStream(new byte[3000]) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // Only the first of the blocks is read before try-with-resources closes the stream;
        // closing must reach the file even though it was not read to the end.
        try (var datablocks = new BackupDataFactory().createDatablock(() -> file, encryptionService, 1000).datablockStream()) {
            datablocks.findFirst();
        }
        assertTrue(closed.get());
    }

    /**
     * Both sides become sets because order is not part of the contract. Hashes are wrapped in
     * ByteBuffer because arrays compare by identity, while ByteBuffer compares content.
     */
    private static void assertDangling(Set<UUID> metadataIds, Set<Integer> hashes, DanglingData danglingData) {
        assertEquals(metadataIds, Set.copyOf(danglingData.getMetadataIds()));
        assertEquals(hashes.stream().map(i -> ByteBuffer.wrap(hash(i))).collect(Collectors.toSet()),
                danglingData.getDataHashes().stream().map(ByteBuffer::wrap).collect(Collectors.toSet()));
    }

    /**
     * Creates a 10-byte File whose datablock hashes are hash(i) for each given number.
     */
    private static File file(String name, int... hashes) {
        return new File(UUID.randomUUID(), name, 10, 0, Arrays.stream(hashes).mapToObj(BackupRulesTest::hash).toList(), EncryptionStrategy.getBest(), new byte[12]);
    }

    private static BackupExecution execution(BackupConfiguration configuration, Folder root) {
        // Both timestamps are set, so the execution counts as finished. It ties the configuration
        // to its root folder, which the dangling check follows.
        return new BackupExecution(UUID.randomUUID(), configuration.getId(), ZonedDateTime.now(), ZonedDateTime.now(), root.getId(), 0, 0);
    }

    /**
     * Four bytes that differ only in the first byte, so each number yields a distinct hash.
     */
    private static byte[] hash(int i) {
        return new byte[]{(byte) i, 1, 2, 3};
    }
}
