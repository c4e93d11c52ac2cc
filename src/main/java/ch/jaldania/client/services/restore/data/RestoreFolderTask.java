package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.nio.file.Path;

/**
 * Creates the folder at the target and restores what it holds into it.
 */
public class RestoreFolderTask implements RestoreTask {

    private final Folder folder;
    private final UserInfo friend;
    private final Path target;
    private final EventProgressTree progressTree;
    private final LoggedInInjector injector;

    public RestoreFolderTask(Folder folder, UserInfo friend, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        this.folder = folder;
        this.friend = friend;
        this.target = target;
        this.progressTree = progressTree;
        this.injector = injector;
    }

    @Override
    public void restore() {
        throw new UnsupportedOperationException("Restore (J17 to J19, FriendSync)");
    }
}
