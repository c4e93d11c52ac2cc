/*
 * Restores one file by chaining its datablocks, in the order of the file's hash list, into one
 * stream, passing that stream through the subclass's decrypt and copying the result to the target.
 * Blocks are fetched as the copy reads on, through a DatablockSource that the public restore
 * builds from the event's datablock lookup. The progress leaf is marked finished only after both
 * the copy and the modification time succeed.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.RestoreEvent;
import ch.jaldania.client.services.state.login.LoggedInInjector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;

/**
 * Fetches the file's datablocks from the friend one at a time while writing, decrypts them and writes the file.
 */
abstract class RestoreFileTask implements RestoreTask {

    protected final File file;
    private final Path target;
    private final EventProgressLeaf progress;
    private final LoggedInInjector injector;

    RestoreFileTask(File file, Path target, EventProgressTree progressTree, LoggedInInjector injector) {
        this.file = file;
        this.target = target;
        // The leaf is registered at construction with the file size, so the progress tree knows
        // its total before any restore starts.
        this.progress = progressTree.add(new EventProgressLeaf(file.getSize(), file.getName(), "file"));
        this.injector = injector;
    }

    protected abstract InputStream decrypt(EncryptionService encryptionService, InputStream encryptedContent) throws IOException;

    @Override
    public void restore(RestoreEvent event) throws IOException {
        var connectionFactory = injector.getInstance(ConnectionFactory.class);
        restore(hash -> event.getDatablock(hash, connectionFactory), injector.getInstance(EncryptionService.class));
    }

    void restore(DatablockSource datablocks, EncryptionService encryptionService) throws IOException {
        var hashes = file.getDatablockHashes().iterator();
        // The SequenceInputStream constructor already takes the first element, so the first
        // datablock is fetched here, before decrypt is called.
        var encryptedContent = new SequenceInputStream(new Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {
                return hashes.hasNext();
            }

            @Override
            public InputStream nextElement() {
                try {
                    return new ByteArrayInputStream(datablocks.get(hashes.next()));
                } catch (IOException e) {
                    // Enumeration cannot throw checked exceptions, so a failed fetch surfaces as
                    // UncheckedIOException from a read inside decrypt or Files.copy.
                    throw new UncheckedIOException(e);
                }
            }
        });
        try (var content = decrypt(encryptionService, encryptedContent)) {
            Files.createDirectories(target.getParent());
            Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The time is set after writing, because writing the content would otherwise overwrite it.
        Files.setLastModifiedTime(target, FileTime.fromMillis(file.getLastModified()));
        progress.markFinished();
    }

    interface DatablockSource {
        byte[] get(byte[] hash) throws IOException;
    }
}
