/*
 * Hands out one ClientStorage per friend for the logged-in user, creating each on first request
 * and caching it in a concurrent map. Every storage shares one single-thread executor, so their
 * initial size calculations run one after another, and shutdown stops that executor.
 * changeDirectory relocates the backups path both in the configuration and for every storage, and
 * the nested factory builds a pool once a LoggedInUser is available.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ClientStoragePool {

	private final LoggedInUser loggedInUser;
	private final CrowConfigurationService configurationService;
	/**
	 * A single thread keeps the initial size scans from several storages from competing for disk
	 * at the same time.
	 */
	private final ExecutorService executor = ThreadPoolHelper.newSingleThreadExecutor("client-storage");
	private final ConcurrentHashMap<Long, ClientStorage> clientStorageByUser;
	private final JaldaNiaPaths jaldaNiaPaths;

	public ClientStoragePool(LoggedInUser loggedInUser, CrowConfigurationService configurationService, ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
		this.loggedInUser = loggedInUser;
		this.clientStorageByUser = new ConcurrentHashMap<>();
		this.configurationService = configurationService;
		shutdownService.onShutdown(executor::shutdown);
		this.jaldaNiaPaths = jaldaNiaPaths;
	}

	public ClientStorage getInstanceFor(UserInfo friend) {
		return getInstanceForFriend(friend.id());
	}

	public ClientStorage getInstanceForFriend(long id) {
		// computeIfAbsent creates at most one storage per friend id even under concurrent calls.
		return clientStorageByUser.computeIfAbsent(id, this::createNewInstanceFor);
	}

	protected ClientStorage createNewInstanceFor(Long friendId) {
		return new ClientStorage(loggedInUser.getId(), friendId, configurationService, executor, jaldaNiaPaths);
	}

	/**
	 * Storages are created for all listed friends before the configured path changes, so new ones
	 * resolve to the old location and their folders are moved along with the rest.
	 */
	public void changeDirectory(Path newDirectoryBase, List<FriendInfo> friends) throws IOException {
		friends.stream()
			.map(FriendInfo::toUserInfo)
			.forEach(this::getInstanceFor);
		configurationService.setBackupsPath(newDirectoryBase);
		for (ClientStorage clientStorage : clientStorageByUser.values()) {
			clientStorage.changeDirectory(newDirectoryBase);
		}
	}

	/**
	 * Reports the total and usable space of the file store that holds the current backups path,
	 * not the space the storages themselves use.
	 */
	public StorageOverview getStorageOverview() {
		var backupDirectory = configurationService.getBackupsPath(jaldaNiaPaths).toFile();
		return new StorageOverview(backupDirectory.getTotalSpace(), backupDirectory.getUsableSpace());
	}

	@Override
	public String toString() {
		return "ClientStoragePool{" +
				"user=" + loggedInUser +
				", configService=" + configurationService +
				", friends=" + clientStorageByUser +
				'}';
	}

	/**
	 * A pool can only be built after a LoggedInUser exists, which getPreRequiredTypes declares to
	 * the caller.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<ClientStoragePool> {

		private final CrowConfigurationService configurationService;
		private final ShutdownService shutdownService;
		private final JaldaNiaPaths jaldaNiaPaths;

		@Inject
		public Factory(CrowConfigurationService configurationService, ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
			this.configurationService = configurationService;
			this.shutdownService = shutdownService;
			this.jaldaNiaPaths = jaldaNiaPaths;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			return Set.of(LoggedInUser.class);
		}

		@Override
		public ClientStoragePool build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
			return new ClientStoragePool(
				preRequiredTypes.getRequiredType(LoggedInUser.class),
				configurationService,
				shutdownService,
				jaldaNiaPaths
			);
		}

	}

	public record StorageOverview(@NotNull Long totalSize, @NotNull Long freeSize) {
	}
}
