/*
 * Drives one restore from a friend as an event. The constructor registers the event and starts run
 * on a virtual thread, and run hands the event to the restore task. The task fetches datablocks
 * through getDatablock, which parks a future under a fresh correlation id. Answers are handed in
 * through gotDataResponse, and isForFriend and isWaitingFor tell whether an answer belongs here.
 * The event's result completes once the task finishes or fails.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores one backup item (and, for a folder, all it holds) from a friend. It starts as soon as
 * it is built; the friend's answers to its requests for datablocks reach it by their correlation ids.
 */
public class RestoreEvent extends AbstractEvent<Void> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String name;
    private final UserInfo friend;
    private final RestoreTask restoreTask;
    private final EventProgress eventProgress;
    /**
     * Futures for datablock requests in flight, keyed by correlation id. The map is concurrent
     * because gotDataResponse may run on another thread than the waiting getDatablock.
     */
    private final Map<UUID, CompletableFuture<Optional<Datablock>>> awaitedDatablocks = new ConcurrentHashMap<>();

    public RestoreEvent(String name, UserInfo friend, RestoreTask restoreTask, Events events, EventProgress eventProgress) {
        this.name = name;
        this.friend = friend;
        this.restoreTask = restoreTask;
        this.eventProgress = eventProgress;
        // postConstruct runs before the thread starts, so it is done before run can complete the
        // result.
        postConstruct(events);
        Thread.ofVirtual().name("restore").start(this::run);
    }

    private void run() {
        try {
            restoreTask.restore(this);
            logger.info("Restored {} from {}", name, friend);
            getResult().complete(null);
        } catch (IOException | RuntimeException e) {
            logger.error("Could not restore " + name + " from " + friend + ", not restored: "
                    + eventProgress.getTree().getLogDescriptionOfIncompleteItems().toList(), e);
            getResult().completeExceptionally(e);
        }
    }

    /**
     * Asks the friend for the datablock and waits for the answer.
     */
    public byte[] getDatablock(byte[] hash, ConnectionFactory connectionFactory) throws IOException {
        var correlationId = UUID.randomUUID();
        var answer = new CompletableFuture<Optional<Datablock>>();
        // The future is registered before the request is sent, so an answer that comes back at
        // once still finds it.
        awaitedDatablocks.put(correlationId, answer);
        try {
            connectionFactory.forceSend(new GetDataMessage(correlationId, hash), friend).join();
            // Waits at most the connection duration in whole seconds. An empty answer means the
            // friend lacks the block and becomes an IOException with the hash in hex.
            return answer.get(Constants.MAX_CONNECTION_DURATION.toSeconds(), TimeUnit.SECONDS)
                    .orElseThrow(() -> new IOException(friend + " does not have the datablock " + HexFormat.of().formatHex(hash)))
                    .getData();
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IOException("Got no datablock from " + friend, e);
        } finally {
            // Removing the entry on every path ends isWaitingFor for this id, and a late answer
            // then finds no future and is dropped.
            awaitedDatablocks.remove(correlationId);
        }
    }

    public boolean isForFriend(UserInfo friend) {
        return this.friend.id() == friend.id();
    }

    public boolean isWaitingFor(UUID correlationId) {
        return awaitedDatablocks.containsKey(correlationId);
    }

    public void gotDataResponse(UUID correlationId, Optional<Datablock> datablock) {
        // Answers for ids no longer awaited are ignored, and a second answer for the same id has
        // no effect on a future already completed.
        Optional.ofNullable(awaitedDatablocks.get(correlationId)).ifPresent(answer -> answer.complete(datablock));
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventRestore", name, friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        // A restore is not tied to any backup configuration.
        return Optional.empty();
    }
}
