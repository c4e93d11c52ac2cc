/*
 * Stores one friend's backup data as files under a per-pair directory and keeps a running estimate
 * of the disk space that data takes. Datablocks and metadata are read, written and deleted under
 * the read side of directoryLock. Writes go through persistIfDifferent, which stages the bytes in
 * an incoming folder and atomically moves them into place under publishLock, then appends a signed
 * size entry to a cache file. The constructor queues an initial size calculation on the given
 * executor that sums that cache file under the write lock, and getSizeBytes waits for it.
 * changeDirectory and recalculation also take the write lock, so they never overlap the
 * read-locked file operations.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.architecture.LockObject;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.helpers.CloseableReentrantReadWriteLock;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.FileHelper;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStorage {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Append-only log with one "relative path, path separator, signed byte count" line per change;
	 * the total size is the sum over all lines, so a replaced or deleted file cancels its earlier
	 * entry with a negative one.
	 */
	private static final String DISK_SPACE_CACHE_FILE_NAME = "disk_space_cache.txt";
	/**
	 * Staging folder for writes in progress. Files left here by an interrupted write are cleared
	 * when the storage is constructed.
	 */
	private static final String INCOMING_FOLDER_NAME = "incoming";

	/**
	 * Read side for per-file operations, which may run concurrently. Write side for moving the
	 * directory and computing sizes, which need a stable file tree.
	 */
	private final CloseableReentrantReadWriteLock directoryLock = new CloseableReentrantReadWriteLock();
	/**
	 * Serializes the check-and-move in publish with deleteFile, because several threads can hold
	 * the read lock at once.
	 */
	private final LockObject publishLock = new LockObject();

	@GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "directoryLock")
	private volatile Path directory;

	/**
	 * Completed on the executor from the cache file, under the write lock. Until then getSizeBytes
	 * blocks; a failed calculation makes it throw.
	 */
	private final CrowCompletableFuture<AtomicLong> usedDiskSpaceBytes = new CrowCompletableFuture<>();

	@GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "directoryLock")
	private volatile long blockSize;

	/**
	 * Starts at EPOCH so the first unavailable-directory check always notifies.
	 */
	private volatile Instant lastDirectoryUnavailableNotificationTime = Instant.EPOCH;

	/**
	 * Only the size calculation runs on the executor; the directory setup, the cleanup of stale
	 * incoming files and the block-size lookup all finish before the constructor returns.
	 */
	public ClientStorage(long loggedInUserId, long friendId, CrowConfigurationService configurationService, ExecutorService executor, JaldaNiaPaths paths) {
		this.directory = configurationService.getBackupsPath(paths).resolve("data-from-" + friendId + "-backed-up-at-" + loggedInUserId);
		this.directory.toFile().mkdirs();
		deleteLeftoverIncomingFiles(this.directory.resolve(INCOMING_FOLDER_NAME));
		blockSize = getBlockSize(this.directory);
		executor.execute(() -> {
			try (var ignored = directoryLock.openReadWrite()) {
				usedDiskSpaceBytes.complete(new AtomicLong(getSizeBytesNow(this.directory.resolve(DISK_SPACE_CACHE_FILE_NAME))));
			} catch (RuntimeException e) {
				usedDiskSpaceBytes.completeExceptionally(e);
			}
		});
	}

	/**
	 * Falls back to 512-byte blocks when the file store cannot report its block size; the value
	 * feeds only the size estimate.
	 */
	private static long getBlockSize(Path directory) {
		try {
			return Files.getFileStore(directory).getBlockSize();
		} catch (IOException e) {
			logger.warn("Unable to calculate block size", e);
		}
		return 512L;
	}

	/**
	 * A missing file and an unreadable file both give empty, and the read failure is only logged.
	 */
	public Optional<Datablock> getDatablock(byte[] hash) {
		try (var ignored = directoryLock.openReadOnly()) {
			Path path = directory.resolve(Datablock.filepathFromHash(hash));
			if (path.toFile().exists()) {
				try {
					return Optional.of(new Datablock(hash, Files.readAllBytes(path)));
				} catch (IOException e) {
					logger.warn("Failed to read datablock at " + path, e);
				}
			}
			return Optional.empty();
		}
	}

	public void persistDatablockIfNotAlready(Datablock datablock) {
		persistIfDifferent(datablock.getFilepath(), datablock.getData(), () -> ensureDataMatchesHash(datablock));
	}

	/**
	 * Stops a stored datablock from being replaced by bytes whose hash does not match its own; a
	 * first write skips this check.
	 */
	private static void ensureDataMatchesHash(Datablock datablock) {
		if (!Arrays.equals(Datablock.calculateHash(datablock.getData()), datablock.getHash())) {
			throw new IllegalArgumentException("Refusing to replace the stored datablock at "
					+ datablock.getFilepath() + " with data that does not match its hash");
		}
	}

	/**
	 * Returns once the stored bytes equal data, which is immediately if they already did. When
	 * publish loses a race to another writer, the file is re-read and compared again, so a
	 * concurrent identical write also ends the loop.
	 */
	private void persistIfDifferent(Path relativePath, byte[] data, Runnable beforeReplacingDifferentCopy) {
		try (var ignored = directoryLock.openReadOnly()) {
			Path path = directory.resolve(relativePath);
			Optional<byte[]> persisted = readIfExists(path);
			while (!isPersistedAlready(persisted, data)) {
				if (persisted.isPresent()) {
					beforeReplacingDifferentCopy.run();
				}
				if (publish(path, data, persisted)) {
					return;
				}
				persisted = readIfExists(path);
			}
		}
	}

	/**
	 * Returns false without moving anything when the target's size no longer matches replaced,
	 * e.g. replaced held 100 bytes but the file now has 120. Any IOException surfaces as a
	 * RuntimeException.
	 */
	private boolean publish(Path path, byte[] data, Optional<byte[]> replaced) {
		try {
			Path incomingFolder = Files.createDirectories(directory.resolve(INCOMING_FOLDER_NAME));
			Path incomingFile = incomingFolder.resolve(UUID.randomUUID().toString());
			try {
				// The random name and CREATE_NEW keep concurrent writers from sharing a staging
				// file; the slow write happens outside publishLock.
				Files.write(incomingFile, data, StandardOpenOption.CREATE_NEW);
				synchronized (publishLock) {
					// The file changed since it was read; the caller re-reads and retries
					if (!sizeIfExists(path).equals(replaced.map(bytes -> (long) bytes.length))) {
						return false;
					}
					Files.createDirectories(path.getParent());
					// ATOMIC_MOVE means readers see either the old or the new file, never a
					// partial one.
					Files.move(incomingFile, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					// With 4096-byte blocks, replacing 100 bytes by 120 logs -100 and +120 and
					// adds -4096 then +4096 in memory, a net change of zero.
					replaced.ifPresent(differentCopy -> increaseUsedDiskSpaceBytes(path, -differentCopy.length));
					increaseUsedDiskSpaceBytes(path, data.length);
					return true;
				}
			} finally {
				// After a successful move the staging file is already gone; this removes it when
				// publish returns false or throws.
				Files.deleteIfExists(incomingFile);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to persist " + path, e);
		}
	}

	private static Optional<byte[]> readIfExists(Path path) {
		try {
			return Optional.of(Files.readAllBytes(path));
		} catch (NoSuchFileException e) {
			return Optional.empty();
		} catch (IOException e) {
			throw new RuntimeException("Failed to read " + path, e);
		}
	}

	private static Optional<Long> sizeIfExists(Path path) throws IOException {
		try {
			return Optional.of(Files.size(path));
		} catch (NoSuchFileException e) {
			return Optional.empty();
		}
	}

	/**
	 * An absent file never counts as persisted, even when data is empty.
	 */
	private static boolean isPersistedAlready(Optional<byte[]> persisted, byte[] data) {
		return persisted.map(bytes -> Arrays.equals(bytes, data)).orElse(false);
	}

	private static void deleteLeftoverIncomingFiles(Path incomingFolder) {
		if (Files.isDirectory(incomingFolder)) {
			try (var leftovers = Files.list(incomingFolder)) {
				leftovers.forEach(leftover -> {
					if (!leftover.toFile().delete()) {
						logger.warn("Failed to delete leftover incoming file at " + leftover);
					}
				});
			} catch (IOException e) {
				logger.warn("Failed to delete leftover incoming files in " + incomingFolder, e);
			}
		}
	}

	/**
	 * Hashes with no stored file are skipped silently, because deleteFile treats a missing file as
	 * nothing to delete.
	 */
	public void deleteDatablocks(Collection<byte[]> hashesToDelete) {
		try (var ignored = directoryLock.openReadOnly()) {
			hashesToDelete.forEach(hash -> deleteFile(directory.resolve(Datablock.filepathFromHash(hash))));
		}
	}

	/**
	 * Any listing failure yields an empty list rather than a partial one; paths that hashFromPath
	 * cannot turn into a hash are dropped.
	 */
	public List<byte[]> getAllDatablockHashes() {
		try {
			try (var ignored = directoryLock.openReadOnly()) {
				return scanDirectoryInParallel("d_").parallelStream()
					.flatMap(path -> Datablock.hashFromPath(path).stream())
					.toList();
			}
		} catch (IOException e) {
			logger.warn("Failed to get list of all datablocks", e);
		}
		return List.of();
	}

	public List<Metadata> getAllMetadata() {
		try {
			try (var ignored = directoryLock.openReadOnly()) {
				var paths = scanDirectoryInParallel("m_");
				logger.info("Found {} paths while scanning for metadata in {}, reading them now", paths.size(), directory);
				AtomicLong readCount = new AtomicLong();
				return paths.parallelStream()
					.flatMap(path -> {
						long count = readCount.incrementAndGet();
						// Logs progress only at powers of two from 128 on (128, 256, 512, …), so
						// large scans produce a logarithmic number of lines.
						if (count >= 100 && Long.bitCount(count) == 1) {
							logger.info("Read {} of {} paths while getting all metadata in {}", count, paths.size(), directory);
						}
						return Metadata.fromPath(path).stream();
					})
					.toList();
			}
		} catch (IOException e) {
			logger.warn("Failed to get list of all metadata", e);
		}
		return List.of();
	}

	public List<UUID> getAllMetadataIds() {
		try {
			try (var ignored = directoryLock.openReadOnly()) {
				return scanDirectoryInParallel("m_").parallelStream()
					.flatMap(path -> Metadata.idFromPath(path).stream())
					.toList();
			}
		} catch (IOException e) {
			logger.warn("Failed to get list of all metadata", e);
		}
		return List.of();
	}

	/**
	 * Walks every top-level entry whose name starts with the prefix, in parallel. The result
	 * includes those entries and their subdirectories as well as files.
	 */
	private List<Path> scanDirectoryInParallel(String pathPrefix) throws IOException {
		try (var topLevelPaths = Files.list(directory)) {
			return topLevelPaths
				.filter(topLevelPath -> topLevelPath.getFileName().toString().startsWith(pathPrefix))
				.toList()
				.parallelStream()
				.flatMap(topLevelPath -> {
					try (var stream = Files.walk(topLevelPath)) {
						return stream.toList().stream();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				})
				.toList();
		} catch (UncheckedIOException uncheckedIOException) {
			// Restores the checked IOException that was wrapped inside the stream lambda, so
			// callers handle a single exception type.
			throw uncheckedIOException.getCause();
		}
	}

	public Optional<Metadata> getMetadata(UUID id) {
		try (var ignored = directoryLock.openReadOnly()) {
			Path path = directory.resolve(Metadata.filepathFromId(id));
			if (path.toFile().exists()) {
				try {
					return Optional.of(new Metadata(id, Files.readAllBytes(path)));
				} catch (IOException e) {
					logger.warn("Failed to read metadata at " + path, e);
				}
			}
			return Optional.empty();
		}
	}

	/**
	 * Passes a no-op hook, so metadata, unlike datablocks, may be replaced by any different bytes.
	 */
	public void persistOrReplaceMetadata(Metadata metadata) {
		persistIfDifferent(metadata.getFilepath(), metadata.getData(), () -> {});
	}

	public void deleteMetadata(Collection<UUID> entitiesToDelete) {
		try (var ignored = directoryLock.openReadOnly()) {
			entitiesToDelete.forEach(id -> deleteFile(directory.resolve(Metadata.filepathFromId(id))));
		}
	}

	/**
	 * Rebuilds the cache in a temporary file and then moves it over the old one, so a failed
	 * rebuild leaves the old cache in place.
	 */
	public void recalculateUsedDiskSpaceBytes() {
		try (var ignored = directoryLock.openReadWrite()) {
			Path tempFile = Files.createTempFile("", DISK_SPACE_CACHE_FILE_NAME);
			rebuildCacheFile(tempFile.toFile());
			Files.move(tempFile, directory.resolve(DISK_SPACE_CACHE_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
			// An initial calculation that has not run yet reads the rebuilt file itself.
			if (usedDiskSpaceBytes.isDone()) {
				// getSizeBytesNow takes the write lock again, which works because the lock is
				// reentrant.
				usedDiskSpaceBytes.obtrudeValue(new AtomicLong(getSizeBytesNow(directory.resolve(DISK_SPACE_CACHE_FILE_NAME))));
			}
		} catch (IOException e) {
			logger.error("Failed to recalculate used disk space bytes", e);
		}
	}

	@TestOnly
	void awaitInitialDiskSpaceCalculation() {
		usedDiskSpaceBytes.join();
	}

	/**
	 * Logs the raw byte delta to the cache file but adds the block-rounded size in memory,
	 * matching how getSizeBytesNow sums the file.
	 */
	private void increaseUsedDiskSpaceBytes(Path path, long bytes) {
		updateDiskSpaceCache(path, bytes);
		// Callers hold the read lock, so an initial calculation that has not finished reads this
		// change from the cache file instead.
		if (usedDiskSpaceBytes.isDone()) {
			usedDiskSpaceBytes.thenAccept(space -> space.addAndGet(calculateProbableSizeOnDisk(bytes)));
		}
	}

	/**
	 * Blocks until the initial calculation completes. If that calculation failed, join throws.
	 */
	public long getSizeBytes() {
		return usedDiskSpaceBytes.thenApply(AtomicLong::get).join();
	}

	/**
	 * Append failures are only logged, so the cache file can drift from the in-memory total until
	 * the next recalculation.
	 */
	private void updateDiskSpaceCache(Path path, long size) {
		String entry = createCacheEntry(path, size);
		try {
			Files.writeString(directory.resolve(DISK_SPACE_CACHE_FILE_NAME), entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			logger.error("Failed to update disk space cache", e);
		}
	}

	/**
	 * Creates the cache file from a full directory walk only if it is missing, then sums the
	 * block-rounded size of every entry, so a file added and later deleted contributes zero.
	 */
	private long getSizeBytesNow(Path diskSpaceCacheFile) {
		try (var ignored = directoryLock.openReadWrite()) {
			logger.debug("Calculating size of ClientStorage at {}", directory);
			long start = System.currentTimeMillis();
			if (!diskSpaceCacheFile.toFile().exists()) {
				rebuildCacheFile(diskSpaceCacheFile.toFile());
			}
			try (var lines = Files.lines(diskSpaceCacheFile)) {
				long totalSize = lines
					.mapToLong(ClientStorage::readSizeFromCacheEntry)
					.map(this::calculateProbableSizeOnDisk)
					.sum();
				long duration = System.currentTimeMillis() - start;
				logger.info("Finished calculating size of ClientStorage at " + directory + ", took " + duration + "ms: " + totalSize + " Bytes");
				return totalSize;
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to get size of ClientStorage at " + directory, e);
		}
	}

	/**
	 * Writes the current size of every regular file except the cache itself, including staging
	 * files. On failure it deletes the partial file so the next calculation rebuilds from scratch.
	 */
	private void rebuildCacheFile(File cacheFile) throws IOException {
		logger.debug("Rebuilding disk space cache file for ClientStorage at {}", directory);
		long start = System.currentTimeMillis();
		try (var files = Files.walk(directory); var writer = new BufferedWriter(new FileWriter(cacheFile))) {
			var filesIterator = files.iterator();
			while (filesIterator.hasNext()) {
				var file = filesIterator.next();
				if (Files.isRegularFile(file) && !file.getFileName().toString().equals(DISK_SPACE_CACHE_FILE_NAME)) {
					writer.write(createCacheEntry(file, Files.size(file)));
				}
			}
			long duration = System.currentTimeMillis() - start;
			logger.info("Rebuilt disk space cache file for ClientStorage at " + directory + ", took " + duration + "ms");
		} catch (IOException e) {
			if (!cacheFile.delete()) {
				logger.warn("Failed to delete incomplete disk space cache file at " + cacheFile.getAbsolutePath());
			}
			throw e;
		}
	}

	/**
	 * Paths are stored relative to the directory, so entries stay valid after changeDirectory
	 * moves the folder.
	 */
	private String createCacheEntry(Path path, long size) {
		return directory.relativize(path) + File.pathSeparator + size + "\n";
	}

	/**
	 * A line that does not split into exactly two parts, such as a path that contains the
	 * separator, or one whose size does not parse, counts as 0.
	 */
	private static long readSizeFromCacheEntry(String line) {
		var split = line.split(File.pathSeparator);
		if (split.length != 2) {
			logger.warn("Failed to parse disk space cache file at '" + line + "'");
			return 0;
		}
		try {
			return Long.parseLong(split[1]);
		} catch (NumberFormatException e) {
			logger.warn("Failed to parse size from disk space cache file at '" + line + "'", e);
			return 0;
		}
	}

	/**
	 * Rounds away from zero in whole blocks. With 4096-byte blocks, 5000 gives 8192 and -5000
	 * gives -8192, so a file's positive and negative entries cancel exactly; 0 and 4096 stay as
	 * they are.
	 */
	private long calculateProbableSizeOnDisk(long fileSize) {
		long numberOfRequiredBlocks = fileSize / blockSize;
		if (fileSize % blockSize != 0) {
			if (fileSize > 0) {
				numberOfRequiredBlocks++;
			} else {
				numberOfRequiredBlocks--;
			}
		}
		return numberOfRequiredBlocks * blockSize;
	}

	/**
	 * Keeps the folder name and moves it under the new base. The write lock stops every file
	 * operation from resolving paths against the old location during the move; the block size is
	 * looked up again for the new file store.
	 */
	public void changeDirectory(Path newDirectoryBase) throws IOException {
		try (var ignored = directoryLock.openReadWrite()) {
			Path newDirectory = newDirectoryBase.resolve(directory.getFileName());
			FileHelper.moveFolder(directory, newDirectory);
			directory = newDirectory;
			blockSize = getBlockSize(newDirectory);
		}
	}

	public boolean ensureDirectoryAvailable(BiConsumer<String, Object[]> errorNotificationService, String senderMail) {
		try (var ignored = directoryLock.openReadOnly()) {
			if (!directory.toFile().canWrite()) {
				// Notifies at most once every five minutes while the directory stays unwritable,
				// but returns false on every failed check.
				if (Instant.now().isAfter(lastDirectoryUnavailableNotificationTime.plusSeconds(5 * 60))) {
					lastDirectoryUnavailableNotificationTime = Instant.now();
					errorNotificationService.accept("backupDirectoryNotAvailable", new Object[]{senderMail});
				}
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Holds publishLock so that reading the length and deleting cannot interleave with publish's
	 * size check and move.
	 */
	private void deleteFile(Path path) {
		var file = path.toFile();
		synchronized (publishLock) {
			// For a missing file the length is 0 and the delete fails, so nothing is logged and
			// the size total is unchanged.
			long size = file.length();
			if (file.delete()) {
				increaseUsedDiskSpaceBytes(path, -size);
			} else if (file.exists()) {
				logger.warn("Failed to delete " + path);
			}
			deleteEmptyParents(path.getParent());
		}
	}

	/**
	 * Removes the now-empty directories upward and stops at the first ancestor that is not an
	 * empty directory.
	 */
	private static void deleteEmptyParents(Path parent) {
		while (isEmptyDirectory(parent)) {
			parent.toFile().delete();
			parent = parent.getParent();
		}
	}

	private static boolean isEmptyDirectory(Path path) {
		if (Files.isDirectory(path)) {
			try (var sub = Files.list(path)) {
				return sub.findFirst().isEmpty();
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "ClientStorage{" +
				"directory=" + directory +
				'}';
	}
}
