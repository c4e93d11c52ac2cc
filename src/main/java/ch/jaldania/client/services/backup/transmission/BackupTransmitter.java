/*
 * Ships a backup to one friend through ConnectionFactory.forceSend, packing metadata and encrypted
 * datablocks into messages no larger than the connection's chunk limit. Each send registers a
 * pending future and a success callback under a fresh correlation id. gotStoreResponse, fed from
 * outside, runs the callback and completes the future. A caller sends with sendMetadata or
 * sendFile and then calls awaitResponses to wait for every answer. Once any answer reports a full
 * storage, every later send fails.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends what one backup produces to the friend, leaving out what the friend already holds. Each
 * message is answered with a StoreResponse under its correlation id; what the friend stored is
 * added to the local cache as soon as its answer arrives.
 */
public class BackupTransmitter {

    /**
     * The piece size handed to createDatablock for cutting the file, 262,144 bytes.
     */
    private static final int DATABLOCK_SIZE = 256 * 1024;

    private final BackupDataFactory backupDataFactory;
    private final ShutdownService shutdownService;
    private final LoggedInInjector injector;
    /**
     * One entry per message sent, added before sending and never removed, so awaitResponses waits
     * on every message this transmitter has sent.
     */
    private final Map<UUID, CompletableFuture<StoreResponse>> awaitedResponses = new ConcurrentHashMap<>();
    private final Map<UUID, Runnable> onSuccess = new ConcurrentHashMap<>();
    /**
     * Volatile because gotStoreResponse may set it from a thread other than the one sending; once
     * true, send throws before building any further message.
     */
    private volatile boolean storageLimitReached;
    /**
     * Increased only by send after forceSend's join returned, so a send that failed is not
     * counted.
     */
    private long sentBytes;

    public BackupTransmitter(BackupDataFactory backupDataFactory, ShutdownService shutdownService, LoggedInInjector injector) {
        this.backupDataFactory = backupDataFactory;
        this.shutdownService = shutdownService;
        this.injector = injector;
    }

    public void sendMetadata(AbstractBackupEntity entity, UserInfo friend) throws StoreResponse.StorageLimitReachedException {
        send(new ArrayList<>(List.of(createMetadata(entity))), new ArrayList<>(), friend);
    }

    /**
     * Encrypts the file into datablocks and sends those the friend lacks, then the file's metadata.
     */
    public File sendFile(Path path, String name, long size, long lastModified, UserInfo friend) throws IOException, StoreResponse.StorageLimitReachedException {
        var localItemCache = injector.getInstance(LocalItemCache.class);
        int maxChunkSize = injector.getInstance(ConnectionFactory.class).getMaxChunkSizeInBytes();
        var datablocks = backupDataFactory.createDatablock(() -> Files.newInputStream(path), injector.getInstance(EncryptionService.class), DATABLOCK_SIZE);
        List<byte[]> hashes = new ArrayList<>();
        List<Datablock> chunk = new ArrayList<>();
        long chunkSize = 0;
        try (var datablockStream = datablocks.datablockStream()) {
            // Iterating through an Iterable cast instead of forEach lets send's checked
            // StorageLimitReachedException leave this loop, which a lambda could not throw.
            for (Datablock datablock : (Iterable<Datablock>) datablockStream::iterator) {
                hashes.add(datablock.getHash());
                // The hash is kept even for a block the friend already holds, so the File lists
                // every block in order; only the sending is skipped.
                if (localItemCache.hasDatablock(datablock.getHash(), friend)) {
                    continue;
                }
                // Example with a limit of 1,000,000: three 262,144-byte blocks total 786,432; a
                // fourth would reach 1,048,576, so the three go out as one AddDataMessage and the
                // fourth starts the next chunk.
                if (chunkSize + datablock.getData().length > maxChunkSize) {
                    send(List.of(), chunk, friend);
                    chunk = new ArrayList<>();
                    chunkSize = 0;
                }
                chunk.add(datablock);
                chunkSize += datablock.getData().length;
            }
        }
        // Built only after the stream is drained, because the hash list, encryption strategy and
        // initialization vector are complete only then.
        var file = new File(UUID.randomUUID(), name, size, lastModified, hashes, datablocks.encryptionStrategy(), datablocks.initializationVector());
        var metadata = createMetadata(file);
        // The metadata rides in the last message with the leftover blocks; if both together would
        // pass the limit, the blocks go alone first and the metadata follows by itself.
        if (!chunk.isEmpty() && chunkSize + metadata.getData().length > maxChunkSize) {
            send(List.of(), chunk, friend);
            chunk = new ArrayList<>();
        }
        send(List.of(metadata), chunk, friend);
        return file;
    }

    private Metadata createMetadata(AbstractBackupEntity entity) {
        return backupDataFactory.createMetadata(entity, injector.getInstance(EncryptionService.class));
    }

    private void send(List<Metadata> metadata, List<Datablock> datablocks, UserInfo friend) throws StoreResponse.StorageLimitReachedException {
        // Fails fast, sending nothing, once an earlier answer reported the friend's storage full.
        if (storageLimitReached) {
            throw new StoreResponse.StorageLimitReachedException();
        }
        UUID correlationId = UUID.randomUUID();
        AbstractMessage message = metadata.isEmpty() ? new AddDataMessage(correlationId, datablocks) : new AddMetadataAndDataMessage(correlationId, metadata, datablocks);
        var localItemCache = injector.getInstance(LocalItemCache.class);
        // Callback and pending future are registered before sending, since the friend's answer may
        // arrive before join returns and gotStoreResponse must then find both.
        onSuccess.put(correlationId, () -> {
            metadata.forEach(item -> localItemCache.add(item, friend, TransmissionStatus.TRANSMITTED));
            localItemCache.addDatablockHashes(datablocks.stream().map(Datablock::getHash).toList(), friend);
        });
        awaitedResponses.put(correlationId, new CompletableFuture<>());
        // join blocks until the friend has the message, so the messages of one file go out
        // strictly one after the other.
        injector.getInstance(ConnectionFactory.class).forceSend(message, friend).join();
        sentBytes += metadata.stream().mapToLong(item -> item.getData().length).sum() + datablocks.stream().mapToLong(datablock -> datablock.getData().length).sum();
    }

    /**
     * True for every correlation id this transmitter sent, answered or not, since entries stay in
     * the map.
     */
    public boolean isWaitingFor(UUID correlationId) {
        return awaitedResponses.containsKey(correlationId);
    }

    /**
     * The success callback runs before the future completes, so a thread woken in awaitResponses
     * already sees the items in LocalItemCache. A storage-limit answer only sets the flag, and an
     * unknown failure only completes the future.
     */
    public void gotStoreResponse(UUID correlationId, StoreResponse storeResponse) {
        if (storeResponse instanceof StoreResponse.Success) {
            onSuccess.remove(correlationId).run();
        } else if (storeResponse instanceof StoreResponse.StorageLimitReached) {
            storageLimitReached = true;
        }
        awaitedResponses.get(correlationId).complete(storeResponse);
    }

    /**
     * Waits for the answers to everything sent so far.
     */
    public void awaitResponses() throws StoreResponse.StorageLimitReachedException, InterruptedException, ExecutionException, TimeoutException {
        // Each future gets its own wait of up to MAX_CONNECTION_DURATION, so the total can be that
        // times the message count; the first failed or late answer ends the loop with an
        // exception.
        for (var response : awaitedResponses.values()) {
            switch (response.get(Constants.MAX_CONNECTION_DURATION.toSeconds(), TimeUnit.SECONDS)) {
                // The switch has no default, so the compiler requires these three cases to cover
                // every StoreResponse.
                case StoreResponse.Success success -> {
                }
                case StoreResponse.StorageLimitReached limitReached -> throw new StoreResponse.StorageLimitReachedException();
                case StoreResponse.UnknownFailure failure -> throw new IllegalStateException("The friend could not store the backup");
            }
        }
    }

    /**
     * Bytes of metadata and datablocks sent so far.
     */
    public long getSentBytes() {
        return sentBytes;
    }
}
