/*
 * Rebuilds the local cache of one friend's items from that friend's answers. start sends a
 * metadata request and, after that send completes, a hash request, both carrying the correlation
 * id, and then arms the timeout. Answer parts come in through gotMetadataResponse and
 * gotHashesResponse, which store them by part number under the object's lock and call
 * finishWhenAllPartsArrived. Once both kinds are complete, the cache is replaced in one call,
 * backups are notified, a history entry is added and the result completes. A failed send, a
 * timeout or a failed replace is logged and shown as a notification.
 */
package ch.jaldania.client.services.restore.cache;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the friend for all metadata and datablock hashes it holds for this user and rebuilds the
 * local cache for that friend from the answers, which come in parts carrying the correlation id.
 * It is visible in Events from construction on, but only asks once start is called; without all answers two minutes
 * after asking, it fails.
 */
public class RestoreCacheEvent extends AbstractEvent<Void> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Shorter than the time from login to FriendSync's first run, which asks again if an answer got lost.
     */
    private static final Duration ANSWER_TIMEOUT = Duration.ofMinutes(2);

    private final UserInfo friend;
    private final ConnectionFactory connectionFactory;
    private final LocalItemCache localItemCache;
    private final BackupService backupService;
    private final EventHistoryStorage eventHistoryStorage;
    private final NotificationService notificationService;
    private final Translations translations;
    /**
     * Compared by hasCorrelationId, so answers to this request can be told apart from answers to
     * other requests.
     */
    private final UUID correlationId;
    /**
     * Parts are keyed by part number, so a repeated part replaces the earlier one instead of being
     * counted twice.
     */
    private final Map<Integer, List<Metadata>> metadataParts = new HashMap<>();
    private final Map<Integer, List<byte[]>> hashParts = new HashMap<>();
    /**
     * Stays -1 until the first part of that kind arrives, so an empty map (size 0) never counts as
     * complete. After that it holds the total from the latest part.
     */
    private int metadataPartsTotal = -1;
    private int hashPartsTotal = -1;

    public RestoreCacheEvent(UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache,
                             BackupService backupService, EventHistoryStorage eventHistoryStorage,
                             NotificationService notificationService, Events events, Translations translations,
                             UUID correlationId) {
        this.friend = friend;
        this.connectionFactory = connectionFactory;
        this.localItemCache = localItemCache;
        this.backupService = backupService;
        this.eventHistoryStorage = eventHistoryStorage;
        this.notificationService = notificationService;
        this.translations = translations;
        this.correlationId = correlationId;
        // Registration comes last, after every field is set, because the event can be found in
        // Events from then on.
        postConstruct(events);
    }

    public void start() {
        // The hash request goes out only after the metadata send has completed. If the first send
        // fails, thenCompose skips the second and the failure reaches whenComplete.
        connectionFactory.forceSend(new GetAllMetadataMessage(correlationId), friend)
                .thenCompose(sent -> connectionFactory.forceSend(new ListDataMessage(correlationId), friend))
                .whenComplete((sent, e) -> {
                    if (e == null) {
                        // The two-minute limit starts only once both requests are sent. If every
                        // part has already arrived, the result is done and orTimeout changes
                        // nothing.
                        getResult().orTimeout(ANSWER_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
                    } else {
                        getResult().completeExceptionally(e);
                    }
                });
        // Every failure ends here alike: a failed send, a TimeoutException or an exception while
        // replacing the cache.
        getResult().whenComplete((result, e) -> {
            if (e != null) {
                logger.error("Could not restore the local cache from " + friend, e);
                notificationService.showErrorNotification("cacheRestoreFailed", friend.mail());
            }
        });
    }

    /**
     * This method and gotHashesResponse share the maps and totals under this lock. Storing a part
     * and the completeness check are therefore one step, and the replacement runs at most once.
     */
    public synchronized void gotMetadataResponse(List<Metadata> metadata, UserInfo sender, int partNumber, int totalNumberOfParts) {
        metadataParts.put(partNumber, metadata);
        metadataPartsTotal = totalNumberOfParts;
        finishWhenAllPartsArrived();
    }

    public synchronized void gotHashesResponse(List<byte[]> hashes, UserInfo sender, int partNumber, int totalNumberOfParts) {
        hashParts.put(partNumber, hashes);
        hashPartsTotal = totalNumberOfParts;
        finishWhenAllPartsArrived();
    }

    private void finishWhenAllPartsArrived() {
        // Example: metadata total 2 with parts 0 and 1 stored, and hash total 3 with two parts
        // stored. Then 2 == 2 but 2 != 3, so it returns and waits. The isDone check keeps parts
        // that arrive after a timeout or a success from replacing the cache again.
        if (metadataParts.size() != metadataPartsTotal || hashParts.size() != hashPartsTotal || getResult().isDone()) {
            return;
        }
        try {
            // Parts are flattened in the maps' iteration order, not in arrival order. All metadata
            // and all hashes go to the cache in a single replace.
            localItemCache.replaceAllFor(friend, metadataParts.values().stream().flatMap(List::stream).toList(),
                    hashParts.values().stream().flatMap(List::stream).toList());
            logger.info("Restored the local cache from {}", friend);
            backupService.notifyBackupsChanged(localItemCache);
            eventHistoryStorage.add(new EventInHistory(translations.get("cacheRestoredEventTitle"), friend, null));
            getResult().complete(null);
        } catch (RuntimeException e) {
            getResult().completeExceptionally(e);
        }
    }

    public boolean isForFriend(UserInfo friend) {
        return this.friend.id() == friend.id();
    }

    public boolean hasCorrelationId(UUID correlationId) {
        return this.correlationId.equals(correlationId);
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventRestoreCache", friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        return Optional.empty();
    }
}
