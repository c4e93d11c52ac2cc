/*
 * Restores a file whose IV is stored in its file entity. The base class streams and writes the
 * datablocks; this subclass only supplies the decryption, passing the strategy and that IV.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Fetches the file's datablocks from the friend and decrypts them with the IV that the file entity carries.
 */
public class RestoreEncryptedFileWithIvTask extends RestoreFileTask {

    public RestoreEncryptedFileWithIvTask(File file, UserInfo friend, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        super(file, target, progressTree, injector);
    }

    @Override
    protected InputStream decrypt(EncryptionService encryptionService, InputStream encryptedContent) {
        // A file entity without an IV makes orElseThrow throw NoSuchElementException, which is
        // unchecked and not an IOException.
        return encryptionService.decrypt(file.getEncryptionStrategy(), file.getInitializationVector().orElseThrow(), encryptedContent);
    }
}
