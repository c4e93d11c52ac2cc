package ch.jaldania.client.services.db;

import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

/**
 * The logged-in user's history of what happened with friends and backups, in their database in the data folder.
 */
public class EventHistoryStorage {

    private final LoggedInUser loggedInUser;
    private final JaldaNiaPaths jaldaNiaPaths;

    public EventHistoryStorage(LoggedInUser loggedInUser, JaldaNiaPaths jaldaNiaPaths) {
        this.loggedInUser = loggedInUser;
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    public void add(EventInHistory eventInHistory) {
        throw new UnsupportedOperationException("Server stand-in, server connectors, account and login (J2)");
    }

    @Override
    public String toString() {
        return "EventHistoryStorage{" +
                "user=" + loggedInUser +
                '}';
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<EventHistoryStorage> {

        private final JaldaNiaPaths jaldaNiaPaths;

        @Inject
        public Factory(JaldaNiaPaths jaldaNiaPaths) {
            this.jaldaNiaPaths = jaldaNiaPaths;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(LoggedInUser.class);
        }

        @Override
        public EventHistoryStorage build(PreRequiredTypes preRequiredTypes) {
            return new EventHistoryStorage(preRequiredTypes.getRequiredType(LoggedInUser.class), jaldaNiaPaths);
        }
    }
}
