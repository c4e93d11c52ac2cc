package ch.jaldania.client.services.restore.data;

import java.io.IOException;

/**
 * Restores one backup item to its target; built before the restore starts.
 */
public interface RestoreTask {

    void restore() throws IOException;
}
