/*
 * Starts a backup for each configured backup whose last run finished more than a day ago, provided
 * that the target friend is known and reachable. Checks are triggered in two ways: by a fixed-rate
 * scheduler that walks every configuration, and by a new-connection event that checks only that
 * friend's configurations. Both paths pass through checkBackupWhetherItShouldStart. That method
 * derives a due date from the latest execution in LocalItemCache and hands due backups to
 * BackupService. The nested Factory builds the scheduler only once BackupService and
 * LoggedInInjector exist. The scheduler thread is stopped through ShutdownService.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.NewConnectionForFriendObserver;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@LoggedInInjector.EagerLoadOnLogin
public class BackupScheduler {
    /**
     * The services below are resolved from the logged-in injector once, at construction, and
     * reused on every check.
     */
    private final BackupService backupService;
    private final LoggedInInjector loggedInInjector;
    private final LocalItemCache localItemCache;
    private final ConnectionFactory connectionFactory;
    private final FriendService friendService;

    public BackupScheduler(BackupService backupService, ShutdownService shutdownService, LoggedInInjector loggedInInjector) {
        this.backupService = backupService;
        this.loggedInInjector = loggedInInjector;
        this.localItemCache = loggedInInjector.getInstance(LocalItemCache.class);
        this.connectionFactory = loggedInInjector.getInstance(ConnectionFactory.class);
        this.friendService = loggedInInjector.getInstance(FriendService.class);

        // Reacting to a new connection lets a backup that was skipped while the friend was
        // unreachable start right away, instead of waiting up to 15 minutes for the next periodic
        // run.
        loggedInInjector.getInstance(NewConnectionForFriendObserver.class)
                .onNewConnection(this::checkBackupsForFriendWhetherTheyShouldStart);

        // Registering the shutdown hook before scheduling ensures that the periodic task always
        // has a way to be stopped.
        var scheduler = ThreadPoolHelper.newScheduler("backup");
        shutdownService.onShutdown(scheduler::shutdown);

        // First run 5 seconds after construction, then every 900 seconds. An exception is logged
        // and does not stop later runs.
        scheduler.scheduleAtFixedRate(new ErrorLoggingRunnable(this::checkAllBackupsWhetherTheyShouldStart), 5, 15 * 60, TimeUnit.SECONDS);
    }

    private void checkBackupsForFriendWhetherTheyShouldStart(UserInfo friend) {
        forEachBackup(backup -> {
            // Only configurations whose friend matches the id of the newly connected friend are
            // considered.
            if (backup.getFriend() == friend.getId()) {
                checkBackupWhetherItShouldStart(backup);
            }
        });
    }

    private void checkAllBackupsWhetherTheyShouldStart() {
        forEachBackup(this::checkBackupWhetherItShouldStart);
    }

    /**
     * The configurations are fetched fresh from the cache on every pass, so configurations added
     * after construction are picked up by the next check.
     */
    private void forEachBackup(Consumer<BackupConfiguration> task) {
        localItemCache.getBackupConfigurations().forEach(task);
    }

    private void checkBackupWhetherItShouldStart(BackupConfiguration backupConfiguration) {
        // If the latest execution finished at 10:00, the due date is 10:00 the next day, and the
        // backup starts only after that time and only while the friend is reachable.
        var dueDate = getBackupDueDate(localItemCache.getLatestBackupExecution(backupConfiguration));
        if (isDue(dueDate) && canBackup(backupConfiguration)) {
            backupService.startBackup(backupConfiguration, loggedInInjector);
        }
    }

    /**
     * An empty execution, or one whose finished time is null, yields an empty due date, because
     * Optional.map turns a null result into empty.
     */
    public static Optional<ZonedDateTime> getBackupDueDate(Optional<BackupExecution> backupExecution) {
        return backupExecution
                .map(BackupExecution::getFinishedTime)
                .map(finishedTime -> finishedTime.plusDays(1));
    }

    /**
     * An empty due date counts as due, so a backup that has never finished starts on the first
     * check. A due date equal to now is not yet due, because isBefore is strict.
     */
    private boolean isDue(Optional<ZonedDateTime> dueDate) {
        return dueDate
                .map(zonedDateTime -> zonedDateTime.isBefore(ZonedDateTime.now()))
                .orElse(true);
    }

    /**
     * The check is false when the friend is unknown to FriendService or is not reachable; the
     * backup then waits for the next periodic run or the next connection event.
     */
    private boolean canBackup(BackupConfiguration backupConfiguration) {
        return friendService.findFriend(backupConfiguration.getFriend())
                .filter(connectionFactory::isReachable)
                .isPresent();
    }

    /**
     * Supplies the ShutdownService from CDI, while the logged-in dependencies arrive through
     * PreRequiredTypes.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<BackupScheduler> {

        private final ShutdownService shutdownService;

        @Inject
        public Factory(ShutdownService shutdownService) {
            this.shutdownService = shutdownService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(BackupService.class, LoggedInInjector.class);
        }

        @Override
        public BackupScheduler build(PreRequiredTypes preRequiredTypes) {
            return new BackupScheduler(preRequiredTypes.getRequiredType(BackupService.class), shutdownService, preRequiredTypes.getRequiredType(LoggedInInjector.class));
        }
    }
}
