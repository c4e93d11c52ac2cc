package ch.jaldania.client.services.connectors.client;

import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.connections.Connection;
import ch.jaldania.client.services.connectors.client.details.strategies.GetPolledFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The connections to the friends' daemons of the logged-in user: finds the friends, keeps the open
 * connections per friend, sends messages over them and hands received ones to the handlers.
 */
public class ConnectionFactory {

    /**
     * Leaves room for the signature and the wrapping below the 1,100,000 bytes a friend accepts.
     */
    private static final int MAX_JUNK_SIZE_IN_BYTES = 1_000_000;

    private final PeerAuthentication peerAuthentication;
    private final GetPolledFromClientConnectingStrategy getPolledFromClientConnectingStrategy = new GetPolledFromClientConnectingStrategy();
    private final CrowCompletableFuture<Void> connectionChange = new CrowCompletableFuture<>();

    public ConnectionFactory(SigningService signingService, FriendService friendService, LoggedInUser loggedInUser) {
        this.peerAuthentication = new PeerAuthentication(signingService, friendService, loggedInUser);
    }

    public PeerAuthentication getPeerAuthentication() {
        return peerAuthentication;
    }

    public MessageHandlerManager getMessageHandlerManager() {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    public GetPolledFromClientConnectingStrategy getGetPolledFromClientConnectingStrategy() {
        return getPolledFromClientConnectingStrategy;
    }

    /**
     * Completes when a connection to a friend opens or closes.
     */
    public CrowCompletableFuture<Void> awaitConnectionChange() {
        return connectionChange;
    }

    public boolean isReachable(FriendInfo friend) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    public boolean hasConnectionOfTypeTo(UserInfo friend, Class<? extends Connection> connectionType) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    public ConnectionQuality getConnectionQualityTo(FriendInfo friend) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    /**
     * Sends over the best connection, waiting for one if the friend is not reachable yet; completes
     * when the friend has received the message.
     */
    public CrowCompletableFuture<Void> forceSend(AbstractMessage message, UserInfo friend) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    /**
     * Sends in the background; a failure is only logged.
     */
    public void submitSend(AbstractMessage message, UserInfo friend) {
        throw new UnsupportedOperationException("Friends' daemons find each other and exchange messages (J10, J24)");
    }

    /**
     * Splits the items, in order, into lists whose sizes add up to at most getMaxJunkSizeInBytes;
     * an item larger than that gets a list of its own. No items give no lists.
     */
    public <T> List<ArrayList<T>> splitInSendableJunks(Collection<T> items, Function<? super T, Integer> sizeOf) {
        List<ArrayList<T>> junks = new ArrayList<>();
        ArrayList<T> junk = new ArrayList<>();
        long junkSize = 0;
        for (T item : items) {
            int size = sizeOf.apply(item);
            if (!junk.isEmpty() && junkSize + size > MAX_JUNK_SIZE_IN_BYTES) {
                junks.add(junk);
                junk = new ArrayList<>();
                junkSize = 0;
            }
            junk.add(item);
            junkSize += size;
        }
        if (!junk.isEmpty()) {
            junks.add(junk);
        }
        return junks;
    }

    public int getMaxJunkSizeInBytes() {
        return MAX_JUNK_SIZE_IN_BYTES;
    }

    @Override
    public String toString() {
        return "ConnectionFactory{" + peerAuthentication + '}';
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<ConnectionFactory> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(SigningService.class, FriendService.class, LoggedInUser.class);
        }

        @Override
        public ConnectionFactory build(PreRequiredTypes preRequiredTypes) {
            return new ConnectionFactory(
                    preRequiredTypes.getRequiredType(SigningService.class),
                    preRequiredTypes.getRequiredType(FriendService.class),
                    preRequiredTypes.getRequiredType(LoggedInUser.class)
            );
        }
    }
}
