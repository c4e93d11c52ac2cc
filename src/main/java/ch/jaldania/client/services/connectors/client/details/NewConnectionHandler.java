package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.connectors.client.details.connections.Connection;

/**
 * Takes a connection that a connecting strategy opened to a friend.
 */
@FunctionalInterface
public interface NewConnectionHandler {
    void accept(Connection connection);
}
