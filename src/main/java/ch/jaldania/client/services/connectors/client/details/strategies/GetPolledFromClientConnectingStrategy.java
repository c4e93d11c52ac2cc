package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.common.models.user.FriendInfo;

import java.util.List;

/**
 * Being polled: a friend's poll request waits for the next message queued for that friend.
 */
public class GetPolledFromClientConnectingStrategy implements ConnectingStrategy {

    @Override
    public void init(List<FriendInfo> friends) {
    }

    /**
     * Completes with the next message queued for the friend.
     */
    public CrowCompletableFuture<byte[]> newPolling(long friendId) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "GetPolledFromClientConnectingStrategy{}";
    }
}
