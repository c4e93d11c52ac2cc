package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;

/**
 * Sends what one backup produces to the friend, leaving out what the friend already holds.
 */
public class BackupTransmitter {

    private final BackupDataFactory backupDataFactory;
    private final ShutdownService shutdownService;
    private final LoggedInInjector injector;

    public BackupTransmitter(BackupDataFactory backupDataFactory, ShutdownService shutdownService, LoggedInInjector injector) {
        this.backupDataFactory = backupDataFactory;
        this.shutdownService = shutdownService;
        this.injector = injector;
    }
}
