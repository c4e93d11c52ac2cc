package ch.jaldania.client.services.restore.data;

import ch.jaldania.client.services.restore.RestoreEvent;

import java.io.IOException;

/**
 * Restores one backup item to its target; built before the restore starts. The event fetches the datablocks.
 */
public interface RestoreTask {

    void restore(RestoreEvent event) throws IOException;
}
