package ch.jaldania.client.services.config;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Whether friends' backups can be stored here right now (answers the pings of friends' daemons).
 */
@ApplicationScoped
public class StorageAvailabilityService {
    private final CrowConfigurationService configurationService;
    private final JaldaNiaPaths jaldaNiaPaths;

    @Inject
    public StorageAvailabilityService(CrowConfigurationService configurationService, JaldaNiaPaths jaldaNiaPaths) {
        this.configurationService = configurationService;
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    /**
     * The backups folder is a writable folder (e.g. its removable disk is attached).
     */
    public boolean isAvailable() {
        Path backupsPath = configurationService.getBackupsPath(jaldaNiaPaths);
        return Files.isDirectory(backupsPath) && Files.isWritable(backupsPath);
    }
}
