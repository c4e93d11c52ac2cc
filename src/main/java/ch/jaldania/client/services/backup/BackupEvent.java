package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.backup.transmission.BackupTransmitter;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * One run of a backup. It starts on the executor as soon as it is built. Its result always
 * completes normally: a failure is a failed BackupEventResult.
 */
public class BackupEvent extends AbstractEvent<BackupEventResult> {

    private final BackupConfiguration backupConfiguration;
    private final UserInfo friend;
    private final BackupTransmitter backupTransmitter;
    private final CrowConfigurationService crowConfigurationService;
    private final Translations translations;
    private final ShutdownService shutdownService;
    private final LoggedInInjector injector;

    public BackupEvent(BackupConfiguration backupConfiguration, UserInfo friend, BackupTransmitter backupTransmitter,
                       CrowConfigurationService crowConfigurationService, Translations translations,
                       ShutdownService shutdownService, LoggedInInjector injector, ExecutorService executor) {
        this.backupConfiguration = backupConfiguration;
        this.friend = friend;
        this.backupTransmitter = backupTransmitter;
        this.crowConfigurationService = crowConfigurationService;
        this.translations = translations;
        this.shutdownService = shutdownService;
        this.injector = injector;
        postConstruct(injector.getInstance(Events.class));
        executor.execute(this::run);
    }

    private void run() {
        BackupEventResult result;
        try {
            result = runBackup();
        } catch (Exception e) {
            result = BackupEventResult.failed(null, e);
        }
        getResult().complete(result);
    }

    private BackupEventResult runBackup() {
        throw new UnsupportedOperationException("Backups (J11 to J16, BackupScheduler)");
    }

    @Override
    public String getDescription(Translations translations) {
        return translations.get("eventBackup", backupConfiguration.getBackupRoot(), friend.mail());
    }

    @Override
    public Optional<Long> getFriend() {
        return Optional.of(friend.id());
    }

    @Override
    public Optional<UUID> getBackupConfiguration() {
        return Optional.of(backupConfiguration.getId());
    }
}
