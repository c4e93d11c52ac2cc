/*
 * Restores a user's backed-up data from friends: it refreshes the local item cache that lists what
 * each friend stores, and it writes single items back to disk. Construction starts a one-off
 * background scan that refreshes empty caches for friends who were active recently. restoreCache
 * and startBackup keep a cache refresh and a backup for the same friend from overlapping: each one
 * re-invokes itself when the other's result completes. restoreData looks up the decrypted item in
 * the cache, builds a type-specific task through restoreBackupItem and wraps it in a RestoreEvent.
 * The nested Factory builds the service once its prerequisite types exist.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupEvent;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithIvTask;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithoutIvTask;
import ch.jaldania.client.services.restore.data.RestoreFolderTask;
import ch.jaldania.client.services.restore.data.RestoreSymlinkTask;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.client.services.restore.data.RestoreTaskHelper;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LoggedInInjector.EagerLoadOnLogin
public class RestoreService {

	/**
	 * Minimum gap between two unforced cache refreshes for the same friend;
	 * isTimeToRestoreCacheAgain compares the last refresh against it.
	 */
	private static final TemporalAmount CACHE_RESTORE_MINIMUM_INTERVAL = Duration.ofDays(5);

	/**
	 * These fields are set once from the values Factory.build passes in and are shared by all
	 * methods below.
	 */
	private final FriendshipServerConnector friendshipServerConnector;
	private final FriendService friendService;
	private final EventHistoryStorage eventHistoryStorage;
	private final NotificationService notificationService;
	private final Translations translations;
	public RestoreService(FriendshipServerConnector friendshipServerConnector, FriendService friendService, EventHistoryStorage eventHistoryStorage, NotificationService notificationService, LoggedInInjector injector, Translations translations) {
		this.friendshipServerConnector = friendshipServerConnector;
		this.friendService = friendService;
		this.eventHistoryStorage = eventHistoryStorage;
		this.notificationService = notificationService;
		this.translations = translations;

		// The executor receives exactly one task, and shutdown is called at the end of that task,
		// so the constructor returns without waiting for any network work.
		var executorService = ThreadPoolHelper.newVirtualThreadExecutor("missing-cache-restorer");
		executorService.submit(() -> {
			restoreMissingCaches(injector);
			executorService.shutdown();
		});
	}

	@VisibleForTesting
	void restoreMissingCaches(LoggedInInjector injector) {
		var localItemCache = injector.getInstance(LocalItemCache.class);

		for (var friend : friendService.getConfirmedFriends()) {
			if (friend.addressesUpdatedTime() != null && friend.addressesUpdatedTime().isAfter(ZonedDateTime.now().minusMonths(3))) {
				if (!localItemCache.hasAnythingFor(friend.toUserInfo())) {
					restoreCache(friend.toUserInfo(), false, injector);
				}
			}
		}
	}

	/**
	 * Returns the new event, whether started now or postponed, or empty when nothing was started.
	 * Without force, a refresh is due when no earlier refresh is recorded (the empty Optional maps
	 * to true) or when the last one is older than five days. Any RestoreCacheEvent for this friend
	 * that Events still reports blocks a second one.
	 */
	public Optional<RestoreCacheEvent> restoreCache(UserInfo friend, boolean force, LoggedInInjector injector) {
		var localItemCache = injector.getInstance(LocalItemCache.class);
		if (force || localItemCache.getLastCacheRestore(friend).map(RestoreService::isTimeToRestoreCacheAgain).orElse(true)) {
			// only fetch periodically
			var events = injector.getInstance(Events.class);
			if (events.getMatchingEvents(RestoreCacheEvent.class, event -> event.isForFriend(friend)).findAny().isEmpty()) {
				logger.info("Start updating localItemCache at " + friend);
				var connectionFactory = injector.getInstance(ConnectionFactory.class);
				var backupService = injector.getInstance(BackupService.class);
				var restoreCacheEvent = new RestoreCacheEvent(friend, connectionFactory, localItemCache, backupService, eventHistoryStorage, notificationService, events, translations, UUID.randomUUID());

				// only start once no backup to the same friend is running
				startWhenNoBackupIsRunning(restoreCacheEvent, friend, events);
				return Optional.of(restoreCacheEvent);
			} else {
				logger.info("Not restoring cache for " + friend + " because there is already a restore in progress");
			}
		} else {
			// orElseThrow cannot fail here: this branch is reached only when force is false and a
			// last-restore time exists, because an empty value would have yielded true above.
			logger.info("Not restoring cache for " + friend + " because last restore was at " + localItemCache.getLastCacheRestore(friend).orElseThrow());
		}
		return Optional.empty();
	}

	private static void startWhenNoBackupIsRunning(RestoreCacheEvent restoreCacheEvent, UserInfo friend, Events events) {
		// Looks for an unfinished backup to the same friend. When that backup completes, whether
		// it succeeds or fails, the check runs again rather than starting at once, because another
		// backup may be running by then. So the refresh waits behind each backup in turn.
		var runningBackup = events.getMatchingEvents(BackupEvent.class, backupEvent -> !backupEvent.getResult().isDone() && backupEvent.getFriend().orElseThrow() == friend.id()).findAny();
		if (runningBackup.isPresent()) {
			logger.info("Postponing updating localItemCache at " + friend + " until the running backup is finished");

			runningBackup
					.get()
					.getResult()
					.whenComplete((result, e) -> startWhenNoBackupIsRunning(restoreCacheEvent, friend, events));
		} else {
			restoreCacheEvent.start();
		}
	}

	private static boolean isTimeToRestoreCacheAgain(LocalDateTime lastCacheRestore) {
		// Example: a last refresh six days ago lies before now minus five days and returns true;
		// one four days ago returns false.
		return lastCacheRestore.isBefore(LocalDateTime.now().minus(CACHE_RESTORE_MINIMUM_INTERVAL));
	}

	/**
	 * Returns false when the item is not in the local cache, the server does not return the
	 * friend, or building the task throws an IOException or RuntimeException. It returns true as
	 * soon as the RestoreEvent has been constructed.
	 */
	public boolean restoreData(UUID itemUuid, long friendId, Path target, LoggedInInjector injector) {
		var item = injector.getInstance(LocalItemCache.class).getDecrypted(itemUuid, BackupItem.class);
		if (item.isPresent()) {
			var friend = friendshipServerConnector.getFriend2(friendId, injector.getInstance(ServerAuthenticationToken.class).get()).map(FriendInfo::toUserInfo);
			if (friend.isPresent()) {
				try {
					var eventProgress = new EventProgress();
					var restoreTask = restoreBackupItem(friend.get(), item.get(), adjustTarget(target, item.get()), eventProgress.getTree(), injector);
					// Indexing is marked complete only after restoreBackupItem has built the whole
					// task, so the progress tree is fully populated before the event is created.
					eventProgress.markIndexingComplete();
					new RestoreEvent(item.get().getName(), friend.get(), restoreTask, injector.getInstance(Events.class), eventProgress);
					return true;
				} catch (IOException | RuntimeException e) {
					logger.error("Could not restore " + itemUuid + " to " + target, e);
				}
			}
		} else {
			logger.error("Could not restore " + itemUuid + ", it is not in the local cache");
		}
		return false;
	}

	private Path adjustTarget(Path suggestedTarget, BackupItem backupItem) {
		// a folder restored into a non-empty directory goes into a new subdirectory,
		// with a suffix added until the name is free
		if (!(backupItem instanceof Folder)
				|| !suggestedTarget.toFile().isDirectory()) {
			return suggestedTarget;
		}

		// If the directory cannot be read, containsFiles stays false and the item is restored
		// straight into the suggested directory.
		var containsFiles = false;
		try (var filesInTarget = Files.newDirectoryStream(suggestedTarget)) {
			containsFiles = filesInTarget.iterator().hasNext();
		} catch (IOException e) {
			logger.warn("Problem reading suggested target directory", e);
		}

		if (!containsFiles) {
			// empty directory => restore directly into it
			return suggestedTarget;
		}

		var newSuggestedTarget = RestoreTaskHelper.resolveWithinDirectory(suggestedTarget, backupItem.getName());
		// Each pass asks the helper for a suffix, and the loop ends only once the candidate path
		// does not exist. For example, restoring folder Photos into a non-empty Restore directory
		// that already holds Photos tries Restore/Photos plus a suffix next.
		while (newSuggestedTarget.toFile().exists()) {
			newSuggestedTarget = RestoreTaskHelper.resolveWithinDirectory(suggestedTarget, backupItem.getName() + RestoreTaskHelper.getFilenameAdaptionSuffix());
		}
		return newSuggestedTarget;
	}

	/**
	 * Picks the task by the runtime type of the item. Files with level-2 encryption get the task
	 * that handles an IV, and other files get the one without. Folder tasks receive the friend,
	 * while symlink tasks are built without it. Any other BackupItem subtype throws
	 * IllegalStateException.
	 */
	public static RestoreTask restoreBackupItem(UserInfo friend, BackupItem backupItem, Path target, EventProgressTree progressTree, LoggedInInjector injector) throws IOException {
		return switch (backupItem) {
			case File file -> {
				if (file.isLevel2Encrypted()) {
					yield new RestoreEncryptedFileWithIvTask(file, friend, target, progressTree, injector);
				} else {
					yield new RestoreEncryptedFileWithoutIvTask(file, friend, target, progressTree, injector);
				}
			}
			case Folder folder -> new RestoreFolderTask(folder, friend, target, progressTree, injector);
			case Symlink symlink -> new RestoreSymlinkTask(symlink, target, progressTree, injector);
			default ->
				throw new IllegalStateException(backupItem + " has an unknown type " + backupItem.getClass().getName());
		};
	}

	/**
	 * The item cache and connection factory are fetched once and shared across every callback.
	 * Confirmed friends that the connection factory reports as unreachable are only logged at
	 * debug level.
	 */
	private void runIfFriendIsReachable(LoggedInInjector injector, BiConsumer<FriendInfo, LocalItemCache> whenConnected) {
		var localItemCache = injector.getInstance(LocalItemCache.class);
		var connectionFactory = injector.getInstance(ConnectionFactory.class);
		for (var friend : friendService.getConfirmedFriends()) {
			if (connectionFactory.isReachable(friend)) {
				whenConnected.accept(friend, localItemCache);
			} else {
				logger.debug("skipping action for {} (not connected)", friend);
			}
		}
	}

	public void startBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector) {
		// This mirrors startWhenNoBackupIsRunning. An unfinished cache refresh for the
		// configuration's friend delays the backup, and when that refresh completes the whole
		// check runs again.
		var runningCacheRestore = injector.getInstance(Events.class).getMatchingEvents(RestoreCacheEvent.class, event -> !event.getResult().isDone() && event.getFriend().orElseThrow() == backupConfiguration.getFriend()).findAny();
		if (runningCacheRestore.isPresent()) {
			logger.info("Postponing backup for " + backupConfiguration + " until the running cache restore is finished");
			runningCacheRestore
					.get()
					.getResult()
					.whenComplete((event, e) -> startBackup(backupConfiguration, injector));
		} else {
			injector.getInstance(BackupService.class).startBackup(backupConfiguration, injector);
		}
	}

	/**
	 * Refreshes are unforced, so each reachable friend is still subject to the five-day interval
	 * and the duplicate-event check in restoreCache.
	 */
	public void updateCaches(LoggedInInjector injector) {
		runIfFriendIsReachable(injector,
				(friend, cache) -> {
					restoreCache(friend.toUserInfo(), false, injector);
				});
	}

	/**
	 * The logger is static so that the static helpers above can use it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());




	/**
	 * Holds dependencies injected at construction and takes the per-login ones from the
	 * prerequisites passed to build.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<RestoreService> {

		private final FriendshipServerConnector friendshipServerConnector;
		private final NotificationService notificationService;
		private final Translations translations;

		@Inject
		public Factory(FriendshipServerConnector friendshipServerConnector, NotificationService notificationService, Translations translations) {
			this.friendshipServerConnector = friendshipServerConnector;
			this.notificationService = notificationService;
			this.translations = translations;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// These types must be available before build runs, and build reads each of them back
			// through getRequiredType.
			return Set.of(LoggedInInjector.class, FriendService.class, EventHistoryStorage.class);
		}

		@Override
		public RestoreService build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
			return new RestoreService(friendshipServerConnector, preRequiredTypes.getRequiredType(FriendService.class), preRequiredTypes.getRequiredType(EventHistoryStorage.class), notificationService, preRequiredTypes.getRequiredType(LoggedInInjector.class), translations);
		}

	}
}
