package ch.jaldania.client.services.connectors.client.details.connections;

/**
 * An open way to one friend.
 */
public interface Connection {
    boolean isOpen();

    void close();
}
