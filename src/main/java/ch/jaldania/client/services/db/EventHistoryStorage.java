/*
 * Keeps the logged-in user's event history in a table in the user's H2 file database. Rows are
 * only ever inserted here, each one stamped with the current time. The constructor creates the
 * table if it is missing. Each call opens and closes its own JDBC connection. Factory builds the
 * storage once a LoggedInUser is available.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.Set;

/**
 * The logged-in user's history of what happened with friends and backups, in their database in the data folder.
 */
public class EventHistoryStorage {

    private final LoggedInUser loggedInUser;
    private final String databaseUrl;

    public EventHistoryStorage(LoggedInUser loggedInUser, JaldaNiaPaths jaldaNiaPaths) {
        this.loggedInUser = loggedInUser;
        // The same database file, per user id, that LocalItemCache uses, without its
        // DB_CLOSE_DELAY option.
        this.databaseUrl = "jdbc:h2:file:" + jaldaNiaPaths.getUserDatabase(loggedInUser.getId());
        try (Connection connection = DriverManager.getConnection(databaseUrl); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets the storage be built again for the same user without failing. id
            // is an IDENTITY column, so inserts leave it out and the database numbers the rows.
            statement.execute("CREATE TABLE IF NOT EXISTS event_history (id IDENTITY PRIMARY KEY, created TIMESTAMP WITH TIME ZONE NOT NULL, "
                              + "title VARCHAR NOT NULL, friend_id BIGINT NOT NULL, friend_mail VARCHAR NOT NULL, backup_configuration UUID)");
        } catch (SQLException e) {
            // A database that cannot be opened fails construction with an unchecked exception that
            // names the URL.
            throw new IllegalStateException("Could not open the event history at " + databaseUrl, e);
        }
    }

    public void add(EventInHistory eventInHistory) {
        try (Connection connection = DriverManager.getConnection(databaseUrl);
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO event_history (created, title, friend_id, friend_mail, backup_configuration) VALUES (?, ?, ?, ?, ?)")) {
            // The time is taken from the local clock at insert, with its offset, and not from the
            // event.
            insert.setObject(1, OffsetDateTime.now());
            insert.setString(2, eventInHistory.title());
            // The event's friend must not be null; its id and mail are copied into the row.
            insert.setLong(3, eventInHistory.friend().id());
            insert.setString(4, eventInHistory.friend().mail());
            // The backup configuration is optional: without one the column is SQL NULL, otherwise
            // it holds the configuration's UUID.
            insert.setObject(5, eventInHistory.backupConfiguration() == null ? null : eventInHistory.backupConfiguration().getId());
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not add to the event history: " + eventInHistory.title(), e);
        }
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
            // LoggedInUser is declared as a prerequisite so that build can take it from
            // preRequiredTypes.
            return Set.of(LoggedInUser.class);
        }

        @Override
        public EventHistoryStorage build(PreRequiredTypes preRequiredTypes) {
            return new EventHistoryStorage(preRequiredTypes.getRequiredType(LoggedInUser.class), jaldaNiaPaths);
        }
    }
}
