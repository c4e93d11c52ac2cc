package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientConnection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.common.models.user.FriendInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Being polled: a friend's poll request waits for the next message queued for that friend. The
 * first poll of a friend (again) opens a connection to it.
 */
public class GetPolledFromClientConnectingStrategy implements ConnectingStrategy {

    private final NewConnectionHandler newConnectionHandler;
    private final Map<Long, GetPolledFromClientConnection> connections = new HashMap<>();

    public GetPolledFromClientConnectingStrategy(NewConnectionHandler newConnectionHandler) {
        this.newConnectionHandler = newConnectionHandler;
    }

    @Override
    public void init(List<FriendInfo> friends) {
    }

    /**
     * Completes with the next message queued for the friend.
     */
    public synchronized CrowCompletableFuture<byte[]> newPolling(long friendId) {
        GetPolledFromClientConnection connection = connections.get(friendId);
        if (connection == null || !connection.isOpen()) {
            connection = new GetPolledFromClientConnection(friendId);
            connections.put(friendId, connection);
            newConnectionHandler.accept(connection);
        }
        return connection.newPolling();
    }

    @Override
    public synchronized void close() {
        connections.values().forEach(GetPolledFromClientConnection::close);
    }

    @Override
    public String toString() {
        return "GetPolledFromClientConnectingStrategy{}";
    }
}
