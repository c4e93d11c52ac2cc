/*
 * Manages the user's backups stored at friends, and the data that friends store here. startBackup
 * runs a BackupEvent on a shared virtual-thread executor, and its completion handler writes
 * history entries and shows notifications. Configurations are sent to the friend as encrypted
 * metadata before they are recorded in the LocalItemCache. Deletions remove the configuration and
 * its dangling data at the friend first and then locally. The list of BackupConfigurationView
 * objects shown to the user is computed lazily through cachedBackups, and every mutating path
 * calls valueChanged so that waiting clients get the new list. Factory builds one instance per
 * logged-in session from session-scoped prerequisites.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.deleter.DanglingData;
import ch.jaldania.client.services.backup.deleter.DanglingDataDetector;
import ch.jaldania.client.services.backup.transmission.BackupDataFactory;
import ch.jaldania.client.services.backup.transmission.BackupTransmitter;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.BackupConfigurationView;
import ch.jaldania.client.viewmodels.BackupExecutionView;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers as a friend-deletion observer so that backups in both directions are removed before a
 * friendship ends.
 */
public class BackupService implements FriendService.FriendDeletionObserver
{
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Allowance added to every item when estimating how many items fit into one message.
	 */
	private static final int POTENTIAL_WRAPPER_DATA_BYTE_COUNT = 4;
	private static final int UUID_BYTE_COUNT = 16;
	/**
	 * The estimate ignores the UUID itself, so each metadata id counts as 16 + 4 = 20 bytes.
	 */
	private static final Function<UUID, Integer> GET_METADATA_SIZE = uuid -> UUID_BYTE_COUNT + POTENTIAL_WRAPPER_DATA_BYTE_COUNT;
	/**
	 * A 32-byte hash, for example, counts as 32 + 4 = 36 bytes.
	 */
	private static final Function<byte[], Integer> GET_DATA_HASH_SIZE = dataHash -> dataHash.length + POTENTIAL_WRAPPER_DATA_BYTE_COUNT;
	private final FriendService friendService;
	private final Events eventSystem;
	/**
	 * Holds the result of getBackups per LocalItemCache and recomputes it only after valueChanged,
	 * so repeated polls do not rebuild the views.
	 */
	private final WhenChanged<LocalItemCache, List<BackupConfigurationView>> cachedBackups = new WhenChanged<>(this::getBackups);
	private final BackupDataFactory backupDataFactory;
	private final NotificationService notificationService;
	private final EventHistoryStorage eventHistoryStorage;
	private final CrowConfigurationService crowConfigurationService;
	private final Translations translations;
	private final FriendshipServerConnector friendshipServerConnector;
	private final ShutdownService shutdownService;
	/**
	 * Shared by every BackupEvent started by this instance.
	 */
	private final ExecutorService executor;

	public BackupService(FriendService friendService, Events eventSystem, BackupDataFactory backupDataFactory,
	                     NotificationService notificationService, EventHistoryStorage eventHistoryStorage,
	                     CrowConfigurationService crowConfigurationService, Translations translations,
	                     FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService,
	                     LocalItemCache localItemCache)
	{
		this.friendService = friendService;
		this.eventSystem = eventSystem;
		this.backupDataFactory = backupDataFactory;
		this.notificationService = notificationService;
		this.eventHistoryStorage = eventHistoryStorage;
		this.crowConfigurationService = crowConfigurationService;
		this.translations = translations;
		this.friendshipServerConnector = friendshipServerConnector;
		this.shutdownService = shutdownService;

		executor = ThreadPoolHelper.newVirtualThreadExecutor("backup-service");
		// On application shutdown, running backup tasks are interrupted rather than drained.
		shutdownService.onShutdown(executor::shutdownNow);

		// A friend change can alter which configurations withoutBackupsAtFormerFriends keeps, so
		// the cached list is invalidated. This uses the cache passed to the constructor.
		friendService.onFriendChanged(() -> this.notifyBackupsChanged(localItemCache));
	}

	/**
	 * Does nothing if a BackupEvent for the same configuration id is already registered in the
	 * event system; the result is handled asynchronously by backupComplete.
	 */
	public void startBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector)
	{
		Optional<BackupEvent> backupRunning = getRunningBackup(backupConfiguration);

		if (backupRunning.isEmpty())
		{
			long friendId = backupConfiguration.getFriend();
			Optional<FriendInfo> optionalFriend = friendService.findFriend(friendId);
			logger.info("Starting new backup for " + backupConfiguration);
			// The friend id comes from the configuration, so a configuration pointing at a
			// non-friend fails here before any event is created.
			FriendInfo friend = optionalFriend.orElseThrow(() -> new IllegalArgumentException("BackupConfiguration " + backupConfiguration.getId() + " references friend " + friendId + " but they are not friends"));
			BackupEvent backupEvent = new BackupEvent(backupConfiguration, friend.toUserInfo(), new BackupTransmitter(backupDataFactory, shutdownService, injector), crowConfigurationService, translations, shutdownService, injector, executor);
			// The returned handler runs when the event's result completes, on whichever thread
			// completes it.
			backupEvent.getResult().thenAccept(backupComplete(backupConfiguration, friend, injector));
		}
	}

	/**
	 * Builds the completion handler. Success updates the list, logs the sizes and duration, adds a
	 * history entry and shows an info notification; failure logs, records and notifies the error.
	 */
	private Consumer<BackupEventResult> backupComplete(BackupConfiguration backupConfiguration, FriendInfo friend, LoggedInInjector injector)
	{
		return result ->
		{
			if (result.isSuccess())
			{
				// A successful result must carry the finished execution, because its times feed
				// the due date and the log line.
				BackupExecution backupExecution = result.getBackupExecution().orElseThrow();
				// The new execution moves the due date, so the cached list must be recomputed.
				notifyBackupsChanged(injector.getInstance(LocalItemCache.class));
				// The duration is whole seconds between start and finish, e.g. 10:00:00 to
				// 10:01:30.9 logs 90s.
				logger.info("Successfully finished backup for " + backupConfiguration + ", transmitted an increment of " + backupExecution.getTotalIncrementBytes() + "B of a total size of " + backupExecution.getTotalBackupBytes() + "B in " + backupExecution.getStartedTime().until(backupExecution.getFinishedTime(), ChronoUnit.SECONDS) + "s");
				injector.getInstance(EventHistoryStorage.class).add(new EventInHistory(translations.get("backupSuccessfulEventTitle"), friend.toUserInfo(), backupConfiguration));
				LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);
				// The name is computed against all configured roots, the same way readBackups
				// does, so the notification matches the list shown in the UI.
				notificationService.showInfoNotification("backupSuccessful", calculateDisplayName(Paths.get(backupConfiguration.getBackupRoot()), localItemCache.getBackupConfigurations().stream().map(c -> Paths.get(c.getBackupRoot())).toList()), friend.mail());
			}
			else
			{
				logError(backupConfiguration, result);
				// The optional user message is wrapped as " (message)" in the history title and as
				// ": message" in the notification below; without one, both get an empty string.
				injector.getInstance(EventHistoryStorage.class).add(new EventInHistory(translations.get("backupFailedEventTitle", result.getUserMessage().map(message -> " (" + message + ")").orElse("")), friend.toUserInfo(), backupConfiguration));
				notificationService.showErrorNotification("backupFailed", backupConfiguration.getBackupRoot(), friend.mail(), result.getUserMessage().map(message -> ": " + message).orElse(""));
			}
		};
	}

	/**
	 * Logs the stack trace only when the result carries an exception.
	 */
	private static void logError(BackupConfiguration backupConfiguration, BackupEventResult result)
	{
		String errorMessage = "Backup failed for " + backupConfiguration + result.getUserMessage().map(message -> ": " + message).orElse("");
		Optional<Throwable> exception = result.getException();
		if (exception.isPresent())
		{
			logger.error(errorMessage, exception.get());
		}
		else
		{
			logger.error(errorMessage);
		}
	}

	private Optional<BackupEvent> getRunningBackup(BackupConfiguration backupConfiguration)
	{
		// Matches on configuration id, not object equality. Every registered BackupEvent is
		// expected to carry a configuration, otherwise orElseThrow fails.
		return eventSystem.getMatchingEvents(BackupEvent.class, backupEvent -> backupEvent.getBackupConfiguration().orElseThrow().equals(backupConfiguration.getId())).findAny();
	}

	public Optional<BackupConfiguration> getBackupConfiguration(UUID backupConfigurationUuid, LocalItemCache localItemCache)
	{
		return localItemCache.getDecrypted(backupConfigurationUuid, BackupConfiguration.class);
	}

	/**
	 * Also serves as the compute function of cachedBackups.
	 */
	public List<BackupConfigurationView> getBackups(LocalItemCache localItemCache)
	{
		return withoutBackupsAtFormerFriends(readBackups(localItemCache));
	}

	/**
	 * Groups executions by configuration id once, then builds one view per configuration from its
	 * own executions.
	 */
	private List<BackupConfigurationView> readBackups(LocalItemCache localItemCache)
	{
		Collection<BackupConfiguration> backupConfigurations = localItemCache.getBackupConfigurations();
		Collection<BackupExecution> backupExecutions = localItemCache.getBackupExecutions();

		Map<UUID, List<BackupExecution>> backupExecutionsByConfiguration = backupExecutions.stream()
				.collect(Collectors.groupingBy(BackupExecution::getBackupConfigurationId));

		List<Path> allBackupRoots = backupConfigurations.stream()
				.map(config -> Paths.get(config.getBackupRoot()))
				.toList();

		return backupConfigurations.stream().map(backupConfiguration ->
		{
			// A configuration with no executions gets an empty list, so its due date falls back to
			// now.
			List<BackupExecution> backupExecutionsForConfiguration = backupExecutionsByConfiguration.getOrDefault(backupConfiguration.getId(), Collections.emptyList());
			// The latest run is chosen by start time, so an unfinished latest run has no finish
			// time and the due date falls back to now.
			Optional<BackupExecution> latestExecution =
					backupExecutionsForConfiguration.stream().max(Comparator.comparing(BackupExecution::getStartedTime));
			List<BackupExecutionView> backupExecutionViews = backupExecutionsForConfiguration.stream()
					.map(backupExecution -> new BackupExecutionView(
							backupExecution.getId(),
							backupExecution.getBackupConfigurationId(),
							backupExecution.getStartedTime(),
							backupExecution.getFinishedTime(),
							backupExecution.getRootFolderId()
					))
					.sorted(Comparator.comparing(BackupExecutionView::finishedTime, Comparator.nullsFirst(Comparator.naturalOrder()))
							.thenComparing(BackupExecutionView::id))
					.toList();
			return new BackupConfigurationView(
					backupConfiguration.getId(),
					backupConfiguration.getBackupRoot(),
					backupConfiguration.getFriend(),
					getBackupDueDate(latestExecution).orElseGet(ZonedDateTime::now),
					calculateDisplayName(Paths.get(backupConfiguration.getBackupRoot()), allBackupRoots),
					backupExecutionViews,
					backupConfiguration.getExcludePatterns());
		}).toList();
	}

	/**
	 * When the confirmed friend ids are not known yet, the list is returned unfiltered rather than
	 * emptied.
	 */
	private List<BackupConfigurationView> withoutBackupsAtFormerFriends(List<BackupConfigurationView> backups)
	{
		return friendService.getConfirmedFriendIdsIfKnown().map(friendIds -> backups.stream()
				.filter(backup -> friendIds.contains(backup.friend()))
				.toList()).orElse(backups);
	}

	/**
	 * Due one day after the run finished. If there is no execution, or its finish time is null,
	 * the Optional is empty.
	 */
	public static Optional<ZonedDateTime> getBackupDueDate(Optional<BackupExecution> backupExecution)
	{
		return backupExecution.map(BackupExecution::getFinishedTime).map(finishedTime -> finishedTime.plusDays(1));
	}

	/**
	 * Calculates a short, unique display name for the backup at the given path. Uses a few more path segments
	 * from the backup path until the end result is unique among all backups. The end result should be something
	 * reasonable: if the paths are /home/user1/photos, /media/user1/mydisk/photos and /home/user2/documents, the result is:
	 * <ul>
	 *     <li>user1/photos</li>
	 *     <li>mydisk/photos</li>
	 *     <li>documents</li>
	 * </ul>
	 */
	static String calculateDisplayName(Path backupRoot, Collection<Path> allBackups)
	{
		// Deduplicates the paths, so the same root listed twice does not count as a collision.
		HashSet<Path> allUniqueBackupPaths = new HashSet<>(allBackups);
		// Tries 1, 2, … trailing segments, up to one fewer than the whole name. With
		// /home/user1/photos and /media/user1/mydisk/photos, "photos" matches twice, while
		// "user1/photos" matches only the first path and is returned.
		for (int segmentsRequired = 1; segmentsRequired < backupRoot.getNameCount(); segmentsRequired++)
		{
			Path segmentsSuggested =
					backupRoot.subpath(backupRoot.getNameCount() - segmentsRequired, backupRoot.getNameCount());
			if (!containsPathSegmentMultipleTimes(segmentsSuggested, allUniqueBackupPaths))
				return segmentsSuggested.toString();
		}

		// Reached when every shorter suffix is ambiguous or the path has a single segment; e.g.
		// /photos is returned whole, root included.
		return backupRoot.toString();
	}

	/**
	 * Path.endsWith compares whole name elements, so "otos" does not match ".../photos". A count
	 * above one means the suffix is ambiguous; the backup itself accounts for one match.
	 */
	private static boolean containsPathSegmentMultipleTimes(Path expectedPathSegments, Collection<Path> allBackupPaths)
	{
		int finds = 0;
		for (Path backup : allBackupPaths)
			if (backup.endsWith(expectedPathSegments))
				finds++;
		return finds > 1;
	}

	public CompletableFuture<WhenChanged.Entry<List<BackupConfigurationView>>> getBackupsWhenChangedWithETag(LocalItemCache localItemCache, Optional<String> eTag)
	{
		// Passes the caller's eTag and MAX_CONNECTION_DURATION to cachedBackups; errors while
		// computing the list are only logged.
		return cachedBackups.getValueIfChanged(localItemCache, eTag, ex -> logger.error("Could not list backups when it changes", ex), Constants.MAX_CONNECTION_DURATION);
	}

	public Optional<AbstractBackupEntity> getBackupNode(UUID nodeId, LocalItemCache localItemCache)
	{
		return localItemCache.getDecrypted(nodeId, AbstractBackupEntity.class);
	}

	/**
	 * Creates the configuration with a fresh random id. The history entry is written only after
	 * storeBackupConfiguration has sent and stored it.
	 */
	public BackupConfiguration addBackup(String directory, List<String> excludePatterns, LoggedInInjector injector, UserInfo friend)
	{
		BackupConfiguration backupConfiguration = new BackupConfiguration(UUID.randomUUID(), directory, friend.id(), excludePatterns);
		storeBackupConfiguration(backupConfiguration, injector, friend);
		eventHistoryStorage.add(new EventInHistory(translations.get("backupAddedEventTitle"), friend, backupConfiguration));
		return backupConfiguration;
	}

	public BackupConfiguration updateExcludePatterns(BackupConfiguration backupConfiguration, List<String> excludePatterns, LoggedInInjector injector)
	{
		// The friend is looked up on the server by the configuration's friend id, and orElseThrow
		// fails if the server does not return them.
		UserInfo friend = friendshipServerConnector.getFriend2(backupConfiguration.getFriend(), injector.getInstance(ServerAuthenticationToken.class).get()).orElseThrow().toUserInfo();
		// The copy keeps the configuration id and differs only in the exclude patterns.
		BackupConfiguration updatedBackupConfiguration = backupConfiguration.withExcludePatterns(excludePatterns);
		storeBackupConfiguration(updatedBackupConfiguration, injector, friend);
		return updatedBackupConfiguration;
	}

	/**
	 * The metadata is built with the session's EncryptionService. join blocks until the send
	 * completes, so the item is recorded locally as TRANSMITTED only after the send. Afterwards
	 * the cached list is invalidated.
	 */
	private void storeBackupConfiguration(BackupConfiguration backupConfiguration, LoggedInInjector injector, UserInfo friend)
	{
		ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
		LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);

		Metadata metadata = backupDataFactory.createMetadata(backupConfiguration, injector.getInstance(EncryptionService.class));
		connectionFactory.forceSend(new AddMultipleMetadataMessage(new ArrayList<>(List.of(metadata))), friend).join();
		localItemCache.add(metadata, friend, TransmissionStatus.TRANSMITTED);
		notifyBackupsChanged(localItemCache);
	}

	public void deleteBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector)
	{
		ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
		UserInfo friend = friendshipServerConnector.getFriend2(backupConfiguration.getFriend(), injector.getInstance(ServerAuthenticationToken.class).get()).orElseThrow().toUserInfo();
		deleteBackup(backupConfiguration, friend, connectionFactory, injector.getInstance(LocalItemCache.class));
	}

	/**
	 * Deletes only the configurations whose friend id equals this friend's id, one after another.
	 */
	public void deleteAllBackupsAtFriend(FriendInfo friend, LoggedInInjector injector)
	{
		ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
		LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);

		localItemCache.getBackupConfigurations().stream()
				.filter(backupConfiguration -> backupConfiguration.getFriend() == friend.id())
				.forEach(backupConfiguration -> deleteBackup(backupConfiguration, friend.toUserInfo(), connectionFactory, localItemCache));
	}

	/**
	 * The configuration's metadata is deleted at the friend first, then its dangling data there
	 * and locally, and only then the configuration entry locally, followed by invalidating the
	 * cached list.
	 */
	private void deleteBackup(BackupConfiguration backupConfiguration, UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache)
	{
		connectionFactory.forceSend(new DeleteMetadataAndDataMessage(List.of(backupConfiguration.getId()), Collections.emptyList()), friend).join();
		deleteDanglingData(backupConfiguration, friend, connectionFactory, localItemCache);
		localItemCache.deleteAll(List.of(backupConfiguration.getId()), List.of(), friend);
		cachedBackups.valueChanged(localItemCache);
	}

	/**
	 * Limits detection to the given configuration, unlike the public overload, which considers
	 * everything stored at the friend.
	 */
	private static void deleteDanglingData(BackupConfiguration backupConfiguration, UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache)
	{
		DanglingData danglingData = new DanglingDataDetector(localItemCache).calculate(friend, backupConfiguration);
		sendInChunks(friend, danglingData, connectionFactory);
		localItemCache.deleteAll(danglingData.getMetadataIds(), danglingData.getDataHashes(), friend);
	}

	public void deleteDanglingData(UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache)
	{
		// Dangling items are removed locally only after the delete messages have been sent.
		DanglingData danglingData = new DanglingDataDetector(localItemCache).calculate(friend);
		sendInChunks(friend, danglingData, connectionFactory);
		localItemCache.deleteAll(danglingData.getMetadataIds(), danglingData.getDataHashes(), friend);
	}

	private static void sendInChunks(UserInfo friend, DanglingData danglingData, ConnectionFactory connectionFactory)
	{
		// Splits both lists into chunks using the per-item size estimates above.
		List<ArrayList<UUID>> chunksOfMetadata = connectionFactory.splitInSendableChunks(danglingData.getMetadataIds(), GET_METADATA_SIZE);
		List<ArrayList<byte[]>> chunksOfDataHashes = connectionFactory.splitInSendableChunks(danglingData.getDataHashes(), GET_DATA_HASH_SIZE);
		// If metadata and data hashes fit into a single message together, send them combined
		if (chunksOfMetadata.size() == 1 && chunksOfDataHashes.size() == 1)
		{
			ArrayList<UUID> chunkOfMetadata = chunksOfMetadata.getFirst();
			ArrayList<byte[]> chunkOfDataHashes = chunksOfDataHashes.getFirst();
			int chunkOfMetadataBytes = chunkOfMetadata.stream().mapToInt(GET_METADATA_SIZE::apply).sum();
			int chunkOfDataHashesBytes = chunkOfDataHashes.stream().mapToInt(GET_DATA_HASH_SIZE::apply).sum();
			// Combining is allowed only if the two single chunks together still fit. E.g. 10 ids
			// (200 B) and 5 hashes of 32 bytes (180 B) give 380 B, which must not exceed the
			// maximum chunk size.
			if (chunkOfMetadataBytes + chunkOfDataHashesBytes <= connectionFactory.getMaxChunkSizeInBytes())
			{
				connectionFactory.forceSend(new DeleteMetadataAndDataMessage(chunkOfMetadata, chunkOfDataHashes), friend).join();
				return;
			}
		}
		sendChunks(friend, chunksOfMetadata, chunksOfDataHashes, connectionFactory);
	}

	/**
	 * All sends are started before any join, so the chunks are in flight together. Each message
	 * carries only ids or only hashes, with an empty list for the other kind.
	 */
	private static void sendChunks(UserInfo friend, List<ArrayList<UUID>> chunksOfMetadata, List<ArrayList<byte[]>> chunksOfDataHashes, ConnectionFactory connectionFactory)
	{
		List<CrowCompletableFuture<Void>> deletions = new ArrayList<>();
		for (ArrayList<UUID> chunkOfMetadata : chunksOfMetadata)
			deletions.add(connectionFactory.forceSend(new DeleteMetadataAndDataMessage(chunkOfMetadata, new ArrayList<>(0)), friend));
		for (ArrayList<byte[]> chunkOfDataHashes : chunksOfDataHashes)
			deletions.add(connectionFactory.forceSend(new DeleteMetadataAndDataMessage(new ArrayList<>(0), chunkOfDataHashes), friend));
		deletions.forEach(CrowCompletableFuture::join);
	}

	/**
	 * Removes what this client stores on behalf of the friend: datablocks first, then metadata,
	 * then recalculates the used disk space so it reflects the deletions.
	 */
	public void deleteAllBackupsOfFriend(FriendInfo friend, ClientStoragePool clientStoragePool)
	{
		ClientStorage clientStorage = clientStoragePool.getInstanceFor(friend.toUserInfo());
		clientStorage.deleteDatablocks(clientStorage.getAllDatablockHashes());
		clientStorage.deleteMetadata(clientStorage.getAllMetadataIds());
		clientStorage.recalculateUsedDiskSpaceBytes();
	}

	/**
	 * Deletes our backups at the friend first (this needs the connection) and then the friend's
	 * data stored here.
	 */
	@Override
	public void beforeFriendDeletion(FriendInfo friend, LoggedInInjector injector)
	{
		deleteAllBackupsAtFriend(friend, injector);
		deleteAllBackupsOfFriend(friend, injector.getInstance(ClientStoragePool.class));
	}

	public void notifyBackupsChanged(LocalItemCache localItemCache)
	{
		cachedBackups.valueChanged(localItemCache);
	}

	/**
	 * Builds the service per logged-in session. Application-wide services are injected here, and
	 * the session-scoped ones come from the prerequisites listed by getPreRequiredTypes.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<BackupService>
	{
		private final BackupDataFactory backupDataFactory;
		private final NotificationService notificationService;
		private final CrowConfigurationService crowConfigurationService;
		private final FriendshipServerConnector friendshipServerConnector;
		private final ShutdownService shutdownService;
		private final Translations translations;

		@Inject
		public Factory(BackupDataFactory backupDataFactory, NotificationService notificationService,
		               CrowConfigurationService crowConfigurationService, FriendshipServerConnector friendshipServerConnector,
		               ShutdownService shutdownService, Translations translations)
		{
			this.backupDataFactory = backupDataFactory;
			this.notificationService = notificationService;
			this.crowConfigurationService = crowConfigurationService;
			this.friendshipServerConnector = friendshipServerConnector;
			this.shutdownService = shutdownService;
			this.translations = translations;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes()
		{
			// These four types must exist before build is called, because build fetches each one
			// with getRequiredType.
			return Set.of(FriendService.class, Events.class, EventHistoryStorage.class, LocalItemCache.class);
		}

		@Override
		public BackupService build(PreRequiredTypes preRequiredTypes)
		{
			return new BackupService(preRequiredTypes.getRequiredType(FriendService.class),
					preRequiredTypes.getRequiredType(Events.class),
					backupDataFactory, notificationService,
					preRequiredTypes.getRequiredType(EventHistoryStorage.class), crowConfigurationService,
					translations, friendshipServerConnector, shutdownService,
					preRequiredTypes.getRequiredType(LocalItemCache.class));
		}
	}
}
