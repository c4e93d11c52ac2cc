package ch.jaldania.client.services.connectors.client.details.connections;

import java.io.IOException;

/**
 * An open way to one friend.
 */
public interface Connection {
    long getFriendId();

    /**
     * Returns when the friend has the message; an IOException means that this connection does not work
     * (any more), so the message may go another way.
     */
    void send(byte[] message) throws IOException;

    boolean isOpen();

    void close();
}
