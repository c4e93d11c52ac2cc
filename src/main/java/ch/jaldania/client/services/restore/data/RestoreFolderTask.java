/*
 * Builds one task per child of the folder during construction, through
 * RestoreService.restoreBackupItem, so nested folders build their whole subtree and its progress
 * leaves up front. restore then creates the directory and runs the child tasks in the folder's
 * child order.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.RestoreEvent;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Creates the folder at the target and restores what it holds into it. The tasks of what it holds are built with it,
 * from the local cache; a child missing there fails the building.
 */
public class RestoreFolderTask implements RestoreTask {

    private final Path target;
    private final EventProgressLeaf progress;
    private final List<RestoreTask> children = new ArrayList<>();

    public RestoreFolderTask(Folder folder, UserInfo friend, Path target, EventProgressTree progressTree, LoggedInInjector injector) throws IOException {
        this.target = target;
        // Size 0, because a folder adds no bytes of its own to the progress.
        this.progress = progressTree.add(new EventProgressLeaf(0, folder.getName(), "folder"));
        var localItemCache = injector.getInstance(LocalItemCache.class);
        for (UUID id : folder.getChildren()) {
            var child = localItemCache.getDecrypted(id, BackupItem.class)
                    .orElseThrow(() -> new IOException(id + " in " + folder + " is not in the local cache"));
            // Child targets go through resolveWithinDirectory, so a child named ".." throws
            // IllegalArgumentException while building. That exception is unchecked, unlike the
            // IOException for a child missing from the cache.
            children.add(RestoreService.restoreBackupItem(friend, child, RestoreTaskHelper.resolveWithinDirectory(target, child.getName()), progressTree, injector));
        }
    }

    @Override
    public void restore(RestoreEvent event) throws IOException {
        // This also succeeds if the directory already exists.
        Files.createDirectories(target);
        for (RestoreTask child : children) {
            child.restore(event);
        }
        // Reached only if every child was restored. The first exception from a child stops the
        // loop and leaves the later children untouched.
        progress.markFinished();
    }
}
