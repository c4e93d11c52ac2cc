package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import java.nio.file.Path;

/**
 * Creates the symlink at the target.
 */
public class RestoreSymlinkTask implements RestoreTask {

    private final Symlink symlink;
    private final Path target;
    private final EventProgressTree progressTree;
    private final LoggedInInjector injector;

    public RestoreSymlinkTask(Symlink symlink, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        this.symlink = symlink;
        this.target = target;
        this.progressTree = progressTree;
        this.injector = injector;
    }

    @Override
    public void restore() {
        throw new UnsupportedOperationException("Restore (J17 to J19, FriendSync)");
    }
}
