/*
 * Runs one backup of a configured folder tree to a friend. The constructor registers the event
 * with Events and then submits run to the executor, so the backup is already under way when the
 * constructor returns. runBackup walks the tree depth first through backup. It compares each item
 * with the matching item of the latest execution in LocalItemCache and sends only new or changed
 * items through BackupTransmitter. It then sends a BackupExecution that points at the root folder.
 * The friend's store answers reach the transmitter through gotStoreResponse, after the response
 * handler has matched them with isForFriend and isWaitingFor.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.backup.indexer.IgnoreRules;
import ch.jaldania.client.services.backup.transmission.BackupTransmitter;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One run of a backup. It starts on the executor as soon as it is built. Its result always
 * completes normally: a failure is a failed BackupEventResult.
 */
public class BackupEvent extends AbstractEvent<BackupEventResult> {

    private final BackupConfiguration backupConfiguration;
    private final UserInfo friend;
    private final BackupTransmitter backupTransmitter;
    private final CrowConfigurationService crowConfigurationService;
    private final Translations translations;
    private final ShutdownService shutdownService;
    private final LoggedInInjector injector;
    /**
     * Sum of the sizes of all regular files that are walked, whether they were sent or not;
     * ignored files are not counted. It is written only by the walk on the executor thread and is
     * stored in the execution as its total size.
     */
    private long totalBytes;

    public BackupEvent(BackupConfiguration backupConfiguration, UserInfo friend, BackupTransmitter backupTransmitter,
                       CrowConfigurationService crowConfigurationService, Translations translations,
                       ShutdownService shutdownService, LoggedInInjector injector, ExecutorService executor) {
        this.backupConfiguration = backupConfiguration;
        this.friend = friend;
        this.backupTransmitter = backupTransmitter;
        this.crowConfigurationService = crowConfigurationService;
        this.translations = translations;
        this.shutdownService = shutdownService;
        this.injector = injector;
        // postConstruct runs before the backup is submitted, so whatever it sets up with Events is
        // in place before the first item is sent.
        postConstruct(injector.getInstance(Events.class));
        executor.execute(this::run);
    }

    /**
     * Any Exception from runBackup becomes a failed result with no user message. This way the
     * result future is completed with a value, not exceptionally.
     */
    private void run() {
        BackupEventResult result;
        try {
            result = runBackup();
        } catch (Exception e) {
            result = BackupEventResult.failed(null, e);
        }
        getResult().complete(result);
    }

    private BackupEventResult runBackup() throws Exception {
        var started = ZonedDateTime.now();
        var root = Path.of(backupConfiguration.getBackupRoot());
        var localItemCache = injector.getInstance(LocalItemCache.class);
        // The configuration's own exclude patterns and the globally ignored files form one rule
        // set. For example, ["*.tmp"] plus ["photos/raw"] leaves out both.
        var ignoreRules = new IgnoreRules(Stream.concat(backupConfiguration.getExcludePatterns().stream(), crowConfigurationService.getIgnoredFiles().stream()).toList());
        // The root item of this configuration's latest execution serves as the baseline. With no
        // earlier execution, or with its root missing from the cache, the baseline is empty and
        // every item is sent.
        var previousRoot = localItemCache.getLatestBackupExecution(backupConfiguration)
                .flatMap(execution -> localItemCache.getDecrypted(execution.getRootFolderId(), BackupItem.class));
        try {
            // A root such as / has no file name, so the full path text is used as its name.
            var rootName = root.getFileName() == null ? root.toString() : root.getFileName().toString();
            // An empty result means the root is neither a folder, a file nor a symlink; it is
            // reported as missing. A root that does not exist already fails in readAttributes.
            var rootFolder = backup(root, rootName, previousRoot, root, ignoreRules, localItemCache).orElseThrow(() -> new NoSuchFileException(root.toString()));
            // Called once before the execution is built, so getSentBytes is read after the item
            // sends, and once more after the execution itself is sent.
            backupTransmitter.awaitResponses();
            var execution = new BackupExecution(UUID.randomUUID(), backupConfiguration.getId(), started, ZonedDateTime.now(), rootFolder.getId(), backupTransmitter.getSentBytes(), totalBytes);
            backupTransmitter.sendMetadata(execution, friend);
            backupTransmitter.awaitResponses();
            return BackupEventResult.success(execution);
        } catch (StoreResponse.StorageLimitReachedException e) {
            return BackupEventResult.failed(translations.get("backupStorageLimitReached", friend.mail()), e);
        }
    }

    /**
     * Sends the item at the path unless the previous execution holds it unchanged; empty for what is neither a
     * folder, a file nor a symlink.
     */
    private Optional<BackupItem> backup(Path path, String name, Optional<BackupItem> previous, Path root, IgnoreRules ignoreRules, LocalItemCache localItemCache)
            throws IOException, StoreResponse.StorageLimitReachedException {
        // NOFOLLOW_LINKS makes a symlink describe itself rather than its target. Links are
        // therefore stored as links, and a link to a folder is never walked into.
        var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        long lastModified = attributes.lastModifiedTime().toMillis();
        if (attributes.isSymbolicLink()) {
            var target = Files.readSymbolicLink(path).toString();
            // If the previous item is a Symlink with the same target and the same last-modified
            // millis, it is reused with its old id and nothing is sent.
            if (previous.orElse(null) instanceof Symlink symlink && symlink.getTarget().equals(target) && symlink.getLastModified() == lastModified) {
                return previous;
            }
            return Optional.of(send(new Symlink(UUID.randomUUID(), name, lastModified, target)));
        } else if (attributes.isDirectory()) {
            // Children of the previous folder are looked up by name. Ids that are missing from the
            // cache are skipped, and if two children share a name the first one wins.
            Map<String, BackupItem> previousChildren = previous.orElse(null) instanceof Folder folder
                    ? folder.getChildren().stream().flatMap(id -> localItemCache.getDecrypted(id, BackupItem.class).stream())
                            .collect(Collectors.toMap(BackupItem::getName, Function.identity(), (first, second) -> first))
                    : Map.of();
            List<UUID> children = new ArrayList<>();
            List<Path> childPaths;
            try (var list = Files.list(path)) {
                // Sorted so the child id list comes out in a stable order. The equality check
                // below compares the lists in order, so an unsorted listing could make an
                // unchanged folder look changed.
                childPaths = list.sorted().toList();
            }
            for (Path child : childPaths) {
                // Rules are matched against the path relative to the backup root. For example,
                // root /home/a and child /home/a/photos/raw give photos/raw.
                if (!ignoreRules.isIgnored(root.relativize(child))) {
                    String childName = child.getFileName().toString();
                    // Children for which backup returns empty, being neither a folder, a file nor
                    // a symlink, are left out of the folder.
                    backup(child, childName, Optional.ofNullable(previousChildren.get(childName)), root, ignoreRules, localItemCache)
                            .ifPresent(item -> children.add(item.getId()));
                }
            }
            // A folder is reused only when its child id list is equal in content and order. Every
            // child sent anew gets a new random id, so a change deep in the tree causes each
            // folder above it to be sent again as well.
            if (previous.orElse(null) instanceof Folder folder && folder.getChildren().equals(children)) {
                return previous;
            }
            return Optional.of(send(new Folder(UUID.randomUUID(), name, children)));
        } else if (attributes.isRegularFile()) {
            // The size is counted before the unchanged check, so unchanged files are included in
            // totalBytes.
            totalBytes += attributes.size();
            // A file counts as unchanged when its size and last-modified millis both match. Its
            // content is not read for this check.
            if (previous.orElse(null) instanceof File file && file.getSize() == attributes.size() && file.getLastModified() == lastModified) {
                return previous;
            }
            // The transmitter sends the file and returns the item that stands for it in the parent
            // folder.
            return Optional.of(backupTransmitter.sendFile(path, name, attributes.size(), lastModified, friend));
        }
        return Optional.empty();
    }

    /**
     * Sends only the item's metadata to the friend and returns the same item, so the caller can
     * wrap it directly in Optional.of.
     */
    private BackupItem send(BackupItem item) throws StoreResponse.StorageLimitReachedException {
        backupTransmitter.sendMetadata(item, friend);
        return item;
    }

    public boolean isForFriend(UserInfo friend) {
        // Friends are matched by id only.
        return this.friend.id() == friend.id();
    }

    /**
     * Together with isForFriend, the store response handler uses this to find the backup that an
     * answer belongs to.
     */
    public boolean isWaitingFor(UUID correlationId) {
        return backupTransmitter.isWaitingFor(correlationId);
    }

    public void gotStoreResponse(UUID correlationId, StoreResponse storeResponse) {
        backupTransmitter.gotStoreResponse(correlationId, storeResponse);
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventBackup", backupConfiguration.getBackupRoot(), friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        return Optional.of(backupConfiguration.getId());
    }
}
