/*
 * Supplies the single application-scoped AutostartStrategy that CDI injects: a
 * LinuxAutostartStrategy built from the daemon's paths on Linux, otherwise a strategy that does
 * nothing.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Platform;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;

/**
 * Chooses the autostart of the platform the daemon runs on; only Linux has one.
 */
@Dependent
public class AutostartStrategyProducer {

    @Produces
    @ApplicationScoped
    public AutostartStrategy produceAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
        // An unknown platform gives an empty Optional and falls through to the no-op strategy.
        if (Platform.getCurrent().filter(platform -> platform == Platform.linux).isPresent()) {
            return new LinuxAutostartStrategy(jaldaNiaPaths);
        }
        return new NoAutostartStrategy();
    }

    /**
     * add and remove do nothing; isImplementedOnPlatform returning false lets callers tell it
     * apart.
     */
    private static class NoAutostartStrategy implements AutostartStrategy {
        @Override
        public void add() {
        }

        @Override
        public void remove() {
        }

        @Override
        public boolean isImplementedOnPlatform() {
            return false;
        }
    }
}
