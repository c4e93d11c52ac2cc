/*
 * Periodically reads a JSON update manifest and, when it names a version newer than the running
 * one, downloads the updater artifact for this platform, its signature, the manifest itself and an
 * optional manifest signature to fixed local paths, then tries to start the first updater phase.
 * The injected constructor schedules checkForUpdate on its own scheduler and stops that scheduler
 * through the shutdown service. download adds one retry and a status check to each HTTP fetch, and
 * store copies the stream to a file. Once a manifest is read and parsed, the check ends by trying
 * to launch installation, whether or not anything was downloaded.
 */
package ch.jaldania.client.services.application.updater;

import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Platform;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.clients.services.VersionComparator;
import ch.jaldania.common.models.updater.CurrentVersionInfo;
import ch.jaldania.common.models.updater.OsDownloadLinks;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.h2.util.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class UpdateDownloader {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Used only when the updateInfoUrl system property is not set.
	 */
	private static final String DEFAULT_UPDATE_INFO_URL = "https://downloads.example/v1/current-version.json";

	/**
	 * Package-visible and set only by the second constructor, so the scheduled checks always read
	 * the URL given there.
	 */
	final String updateInfoUrl;

	private final JaldaNiaPaths jaldaNiaPaths;
	private final JsonService jsonService;
	private final LoginStatus loginStatus;

	@Inject
	public UpdateDownloader(JaldaNiaPaths jaldaNiaPaths, LoginStatus loginStatus, ShutdownService shutdownService) {
		this(System.getProperty("updateInfoUrl", DEFAULT_UPDATE_INFO_URL), jaldaNiaPaths, loginStatus);

		// An absent property, or any value other than "false" in any letter case, enables checks.
		// For example "FALSE" disables them, while "no" still enables them.
		if (Optional.ofNullable(System.getProperty("downloadUpdates")).map(downloadUpdates -> !downloadUpdates.equalsIgnoreCase("false")).orElse(true)) {
			ScheduledExecutorService scheduledExecutor = ThreadPoolHelper.newNonDaemonScheduler("update-downloader");
			// The first check runs 20 s after construction. Each later check starts 7200 s (2 h)
			// after the previous one finishes, so checks never overlap.
			scheduledExecutor.scheduleWithFixedDelay(new ErrorLoggingRunnable(this::checkForUpdate), 20, 7200, TimeUnit.SECONDS);
			shutdownService.onShutdown(scheduledExecutor::shutdown);
		}
	}

	public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// observing application startup makes the bean get created eagerly
	}

	/**
	 * Does no scheduling, so an instance built this way checks only when checkForUpdate is called.
	 */
	UpdateDownloader(String updateInfoUrl, JaldaNiaPaths jaldaNiaPaths, LoginStatus loginStatus) {
		this.updateInfoUrl = updateInfoUrl;
		this.jaldaNiaPaths = jaldaNiaPaths;
		this.jsonService = JsonService.get();
		this.loginStatus = loginStatus;
	}

	public void checkForUpdate() {
		logger.info("Checking for update at " + updateInfoUrl + " for architecture " + HostArchitecture.current());
		try (var httpClient = HttpClient.newBuilder().build()) {
			byte[] manifest;
			// The manifest is read fully so the same bytes are both parsed and stored.
			try (var manifestStream = download(updateInfoUrl, Duration.ofSeconds(30), httpClient)) {
				manifest = manifestStream.readAllBytes();
			} catch (DownloadFailedException | IOException e) {
				logger.info("Failed to check update: " + e.getMessage());
				return;
			}

			// A manifest that does not parse throws NoSuchElementException. The catch below does
			// not take it, so the launch attempt at the end is skipped.
			var currentVersionInfo = jsonService.fromJson(manifest, CurrentVersionInfo.class).orElseThrow();
			// A result of zero or more means the running version is not older than the published
			// one, so nothing is downloaded.
			if (VersionComparator.compare(getCurrentVersion(), currentVersionInfo.version()) >= 0) {
				logger.info("Program already up to date: " + currentVersionInfo.version());
			} else {
				var updateJar = getUpdateArtifact();
				var updateUrl = getUrlForCurrentOs(currentVersionInfo.updater());
				// The artifact comes first, then its signature, then the manifest. If any step
				// fails, control goes to the outer catch, and files already stored stay in place.
				store(download(updateUrl, Duration.ofHours(1), httpClient), updateJar);
				store(download(getUrlForCurrentOs(currentVersionInfo.updaterSignatures()), Duration.ofSeconds(30), httpClient), getUpdateArtifactSignature());
				storeManifest(manifest, currentVersionInfo.manifestSignature(), httpClient);

				// The event is created only while someone is logged in. Its constructor posts it,
				// so the new object need not be kept.
				loginStatus.getLoggedInInjector().ifPresent(injector -> new UpdateDownloadedEvent(injector.getInstance(Events.class)));
				logger.info("Downloaded new version, ready to install.");
			}
		} catch (DownloadFailedException | IOException e) {
			logger.error("Failed to download update", e);
		}
		// This also runs when the program is up to date or a download failed, so an update stored
		// by an earlier check can still be installed.
		tryLaunchingUpdateInstallation();
	}

	/**
	 * The manifest bytes are written first. A null or blank signature URL deletes any existing
	 * signature file, so a signature from an earlier manifest is not left beside the new one.
	 */
	private void storeManifest(byte[] manifest, @Nullable String manifestSignatureUrl, HttpClient httpClient) throws DownloadFailedException, IOException {
		try {
			Files.write(jaldaNiaPaths.getUpdateManifest(), manifest);
			if (manifestSignatureUrl == null || manifestSignatureUrl.isBlank()) {
				Files.deleteIfExists(jaldaNiaPaths.getUpdateManifestSignature());
				return;
			}
		} catch (IOException e) {
			logger.error("Failed to store downloaded update manifest", e);
			throw e;
		}

		store(download(manifestSignatureUrl, Duration.ofSeconds(30), httpClient), jaldaNiaPaths.getUpdateManifestSignature());
	}

	/**
	 * Always closes the source. A failed write deletes the partial target and is rethrown, so no
	 * partial file is taken for a ready update.
	 */
	private void store(InputStream source, Path target) throws IOException {
		try (var outputStream = new FileOutputStream(target.toFile())) {
			source.transferTo(outputStream);
		} catch (IOException e) {
			logger.error("Failed to store downloaded update", e);
			Files.deleteIfExists(target);
			throw e;
		} finally {
			IOUtils.closeSilently(source);
		}
	}

	/**
	 * Any IOException on the first attempt triggers exactly one retry with a 6 h timeout. An
	 * answer with an error status fails the download. The caller must close the returned stream.
	 */
	InputStream download(String url, Duration initialTimeout, HttpClient httpClient) throws DownloadFailedException {
		try {
			try {
				return successfulBody(url, httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(initialTimeout).build(), HttpResponse.BodyHandlers.ofInputStream()));
			} catch (IOException ignored) {
				// possibly timed out, try once more with a much longer timeout
				return successfulBody(url, httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofHours(6)).build(), HttpResponse.BodyHandlers.ofInputStream()));
			}
		} catch (IOException | InterruptedException e) {
			// A failed retry or an interrupt becomes a DownloadFailedException that carries the
			// URL.
			throw new DownloadFailedException(url, e);
		}
	}

	private static InputStream successfulBody(String url, HttpResponse<InputStream> response) throws DownloadFailedException {
		// Integer division keeps only the status class. For example 404 / 100 = 4 fails, while 204
		// / 100 = 2 passes. The body is closed before throwing so the unused stream is released.
		if (response.statusCode() / 100 != 2) {
			IOUtils.closeSilently(response.body());
			throw new DownloadFailedException(url, new IOException("HTTP status " + response.statusCode()));
		}
		return response.body();
	}

	private void tryLaunchingUpdateInstallation() {
		var launcher = Launcher.getPlatformInstance(jaldaNiaPaths, LoggerFactory::getLogger);
		// Installation starts only when an update is ready to unpack and the browser wrapper
		// program is not running.
		if (jaldaNiaPaths.isUpdateReadyToUnpack() && !launcher.isRunning(Program.browserWrapper)) {
			KeepProcessHierarchyAlive.run(() -> {
				try {
					Optional<Process> process = launcher.launch(Program.updaterPhaseI, true);
					// The launched process is awaited inside the keep-alive block. A launch
					// IOException is logged and yields an empty result.
					Launcher.awaitCompletion(process);
					return process;
				} catch (IOException exception) {
					logger.error("Failed to launch update", exception);
					return Optional.empty();
				}
			});
		}
	}

	/**
	 * An unknown platform throws IllegalStateException. checkForUpdate does not catch it, so that
	 * check ends without the launch attempt.
	 */
	String getUrlForCurrentOs(OsDownloadLinks osDownloadLinks) {
		var platform = Platform.getCurrent();
		if (platform.isPresent()) {
			return switch (platform.get()) {
				case linux -> osDownloadLinks.linux();
				// On a Mac, an aarch64 host gets its own link.
				case mac -> HostArchitecture.currentIsAarch64() ? osDownloadLinks.macAarch64() : osDownloadLinks.mac();
				case windows -> osDownloadLinks.windows();
			};
		} else {
			throw new IllegalStateException("No update url available for " + platform);
		}
	}

	public Path getUpdateArtifact() {
		return jaldaNiaPaths.getUpdateArtifact();
	}

	public Path getUpdateArtifactSignature() {
		return jaldaNiaPaths.getUpdateArtifactSignature();
	}

	/**
	 * The version that the manifest's version is compared against.
	 */
	String getCurrentVersion() {
		return Constants.APP_VERSION;
	}

	/**
	 * Announces that an update was downloaded. It has no friend and no backup configuration, and
	 * its text comes from the eventUpdateDownloaded translation.
	 */
	private static class UpdateDownloadedEvent extends AbstractEvent<Void> {

		public UpdateDownloadedEvent(Events events) {
			postConstruct(events);
		}

		@Override
		public String getDescription(Translations translations) {
			return translations.get("eventUpdateDownloaded");
		}

		@Override
		public Optional<Long> getFriend() {
			return Optional.empty();
		}

		@Override
		public Optional<UUID> getBackupConfiguration() {
			return Optional.empty();
		}

	}

}
