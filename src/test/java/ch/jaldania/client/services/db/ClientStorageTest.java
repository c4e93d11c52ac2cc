/*
 * Checks the disk-space accounting of a friend's ClientStorage. Its initial sizing of the folder
 * runs on the executor it is given. With a single-thread executor, a test can hold that sizing
 * back with a latch so that a write lands first. shutdownNow after each test stops whatever task
 * is still queued or running.
 */
package ch.jaldania.client.services.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStorageTest {
    @TempDir
    Path folder;
    JaldaNiaPaths paths;
    CrowConfigurationService configurationService;
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeEach
    void paths() {
        System.setProperty("jaldania.folder", folder.toString());
        paths = new JaldaNiaPaths();
        // The autostart strategy is null.
        configurationService = new CrowConfigurationService(null, paths);
    }

    @AfterEach
    void stop() {
        executor.shutdownNow();
    }

    @Test
    void theTotalCountsAChangeBeforeTheInitialSizingOnceAndFollowsARecalculation() throws Exception {
        var sizingMayStart = new CountDownLatch(1);
        // Occupies the only executor thread, so the storage's initial sizing queues behind this
        // task until the latch opens.
        executor.execute(() -> {
            try {
                sizingMayStart.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        var storage = new ClientStorage(1, 2, configurationService, executor, paths);
        // Written before sizing starts, so the block is both on disk for the scan and reported as
        // a change; the total must count it once.
        storage.persistDatablockIfNotAlready(datablock(5000, 1));
        sizingMayStart.countDown();
        // The size one 5000-byte block adds on disk, whatever the storage writes with it; later
        // checks are multiples of it.
        long oneBlock = storage.getSizeBytes();
        storage.persistDatablockIfNotAlready(datablock(5000, 2));
        assertEquals(2 * oneBlock, storage.getSizeBytes());

        // The file is written into the friend's folder without going through the storage, so only
        // a recalculation can count it; the test expects it to weigh as much as one block.
        Files.write(folder.resolve("data-from-2-backed-up-at-1/left-by-hand"), new byte[5000]);
        storage.recalculateUsedDiskSpaceBytes();
        assertEquals(3 * oneBlock, storage.getSizeBytes());
    }

    @Test
    void aFailedInitialSizingFailsTheSizeInsteadOfBlocking() throws Exception {
        // A directory placed where the storage keeps its disk_space_cache.txt makes the initial
        // sizing fail.
        Files.createDirectories(folder.resolve("data-from-2-backed-up-at-1/disk_space_cache.txt"));
        var storage = new ClientStorage(1, 2, configurationService, executor, paths);
        // getSizeBytes must report the failure as a CompletionException within 10 seconds instead
        // of waiting for a total that never comes.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(CompletionException.class, storage::getSizeBytes));
    }

    private static Datablock datablock(int size, int fill) {
        byte[] data = new byte[size];
        // Only the first byte differs, so blocks with different fill values get different hashes
        // and both are stored.
        data[0] = (byte) fill;
        return new Datablock(Datablock.calculateHash(data), data);
    }
}
