package ch.jaldania.client.services.restore.cache;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.UserInfo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Asks the friend for all metadata and datablock hashes it holds for this user and rebuilds the
 * local cache for that friend from the answers, which come in parts carrying the correlation id.
 * It is visible in Events from construction on, but only asks once start is called.
 */
public class RestoreCacheEvent extends AbstractEvent<Void> {

    private final UserInfo friend;
    private final ConnectionFactory connectionFactory;
    private final LocalItemCache localItemCache;
    private final BackupService backupService;
    private final EventHistoryStorage eventHistoryStorage;
    private final NotificationService notificationService;
    private final Translations translations;
    private final UUID correlationId;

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
        postConstruct(events);
    }

    public void start() {
        throw new UnsupportedOperationException("Restore (J17 to J19, FriendSync)");
    }

    public void gotMetadataResponse(List<Metadata> metadata, UserInfo sender, int partNumber, int totalNumberOfParts) {
        throw new UnsupportedOperationException("Restore (J17 to J19, FriendSync)");
    }

    public void gotHashesResponse(List<byte[]> hashes, UserInfo sender, int partNumber, int totalNumberOfParts) {
        throw new UnsupportedOperationException("Restore (J17 to J19, FriendSync)");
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
