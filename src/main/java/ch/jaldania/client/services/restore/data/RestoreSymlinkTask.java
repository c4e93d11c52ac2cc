/*
 * Restores a symlink by clearing the target path and linking it to the stored link target. The
 * progress leaf, of size 0, is marked finished afterwards.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.RestoreEvent;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates the symlink at the target, in place of what is there.
 */
public class RestoreSymlinkTask implements RestoreTask {

    private final Symlink symlink;
    private final Path target;
    private final EventProgressLeaf progress;

    public RestoreSymlinkTask(Symlink symlink, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        this.symlink = symlink;
        this.target = target;
        this.progress = progressTree.add(new EventProgressLeaf(0, symlink.getName(), "symlink"));
    }

    @Override
    public void restore(RestoreEvent event) throws IOException {
        Files.createDirectories(target.getParent());
        // Removes a file, a link (not what it points to) or an empty directory. A non-empty
        // directory throws DirectoryNotEmptyException.
        Files.deleteIfExists(target);
        // The stored target is used as is, so a relative target stays relative to the link's
        // directory.
        Files.createSymbolicLink(target, Path.of(symlink.getTarget()));
        progress.markFinished();
    }
}
