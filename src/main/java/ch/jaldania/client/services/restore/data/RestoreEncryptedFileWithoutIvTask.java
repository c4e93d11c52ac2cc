package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Fetches the file's datablocks from the friend and decrypts them; the IV is at the start of the encrypted data.
 */
public class RestoreEncryptedFileWithoutIvTask extends RestoreFileTask {

    public RestoreEncryptedFileWithoutIvTask(File file, UserInfo friend, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        super(file, target, progressTree, injector);
    }

    @Override
    protected InputStream decrypt(EncryptionService encryptionService, InputStream encryptedContent) throws IOException {
        return encryptionService.decrypt(file.getEncryptionStrategy(), encryptedContent);
    }
}
