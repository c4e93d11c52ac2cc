package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.nio.file.Path;

/**
 * Fetches the file's datablocks from the friend and decrypts them; the IV is at the start of the encrypted data.
 */
public class RestoreEncryptedFileWithoutIvTask implements RestoreTask {

    private final File file;
    private final UserInfo friend;
    private final Path target;
    private final EventProgressTree progressTree;
    private final LoggedInInjector injector;

    public RestoreEncryptedFileWithoutIvTask(File file, UserInfo friend, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        this.file = file;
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
