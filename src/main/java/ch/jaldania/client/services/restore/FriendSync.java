/*
 * Refreshes the restore-side caches on a fixed schedule by calling RestoreService.updateCaches
 * with the logged-in injector. The first refresh comes three minutes after construction and then
 * repeats every three days. The single-purpose scheduler is stopped through ShutdownService. The
 * nested Factory builds the instance once its listed logged-in types are available.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@LoggedInInjector.EagerLoadOnLogin
public class FriendSync {

    private final RestoreService restoreService;
    private final LoggedInInjector loggedInInjector;

    public FriendSync(RestoreService restoreService, ShutdownService shutdownService, LoggedInInjector loggedInInjector) {
        this.restoreService = restoreService;
        this.loggedInInjector = loggedInInjector;

        var scheduler = ThreadPoolHelper.newScheduler("friend-sync");
        shutdownService.onShutdown(scheduler::shutdown);

        // First sync 3 minutes after construction, then every 4320 minutes (3 days). An exception
        // is logged and does not stop later runs.
        scheduler.scheduleAtFixedRate(new ErrorLoggingRunnable(this::synchronizeAllFriendMetadata), 3, 3 * 24 * 60, TimeUnit.MINUTES);
    }

    /**
     * Each run refreshes all the caches, not only the entries that changed; the injector is passed
     * through so that the service can resolve its own logged-in dependencies.
     */
    private void synchronizeAllFriendMetadata() {
        restoreService.updateCaches(loggedInInjector);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<FriendSync> {

        private final ShutdownService shutdownService;

        @Inject
        public Factory(ShutdownService shutdownService) {
            this.shutdownService = shutdownService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(FriendService.class, RestoreService.class, LoggedInInjector.class);
        }

        @Override
        public FriendSync build(PreRequiredTypes preRequiredTypes) {
            return new FriendSync(preRequiredTypes.getRequiredType(RestoreService.class), shutdownService, preRequiredTypes.getRequiredType(LoggedInInjector.class));
        }
    }
}
