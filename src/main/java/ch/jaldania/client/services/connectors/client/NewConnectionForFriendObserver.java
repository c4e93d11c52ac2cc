/*
 * Notifies registered consumers when a confirmed friend becomes reachable. Each time the
 * connection factory reports a change, the wait is registered again and all confirmed friends are
 * scanned on another thread. A friend's id is recorded when found reachable and removed when not,
 * so observers fire once per transition to reachable, not on every scan. Both sets are concurrent
 * because scans run asynchronously while observers may be added from other threads. The nested
 * Factory builds the object from the logged-in ConnectionFactory and FriendService.
 */
package ch.jaldania.client.services.connectors.client;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class NewConnectionForFriendObserver {

    @ActualValueIsThreadSafe
    private final Collection<Consumer<UserInfo>> observers = ConcurrentHashMap.newKeySet();
    @ActualValueIsThreadSafe
    private final Set<Long> userIdsWithAConnection = ConcurrentHashMap.newKeySet();
    private final ConnectionFactory connectionFactory;
    private final FriendService friendService;

    public NewConnectionForFriendObserver(ConnectionFactory connectionFactory, FriendService friendService) {
        this.connectionFactory = connectionFactory;
        this.friendService = friendService;
        // Starting the wait chain in the constructor means scans begin as soon as the object
        // exists, before any observer is registered.
        initNewConnectionCheck();
    }

    private void initNewConnectionCheck() {
        connectionFactory.awaitConnectionChange().thenRunAsync(this::checkNewConnections);
    }

    private void checkNewConnections() {
        // The next wait is registered before scanning, so the chain of scans continues even if
        // this scan throws.
        initNewConnectionCheck();
        for (FriendInfo friend : friendService.getConfirmedFriends()) {
            if (connectionFactory.isReachable(friend)) {
                // Observers fire only on the change from not recorded to reachable, not on every
                // scan; of two scans at once, only the one that records the friend fires.
                if (userIdsWithAConnection.add(friend.id())) {
                    for (var observer : observers) {
                        observer.accept(friend.toUserInfo());
                    }
                }
            } else {
                // Forgetting an unreachable friend lets observers fire again when that friend
                // comes back.
                userIdsWithAConnection.remove(friend.id());
            }
        }
    }

    /**
     * A consumer added later only hears about friends recorded after that point; adding the same
     * consumer twice keeps a single entry.
     */
    public void onNewConnection(Consumer<UserInfo> observer) {
        observers.add(observer);
    }

    @Override
    public String toString() {
        return "NewConnectionForFriendObserver{" +
                "observers=" + observers +
                ", knownConnections=" + userIdsWithAConnection +
                ", connectionFactory=" + connectionFactory +
                ", friendService=" + friendService +
                '}';
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<NewConnectionForFriendObserver> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // The builder can only be called once both of these types are available, because build
            // looks both of them up.
            return Set.of(ConnectionFactory.class, FriendService.class);
        }

        @Override
        public NewConnectionForFriendObserver build(PreRequiredTypes preRequiredTypes) {
            return new NewConnectionForFriendObserver(
                    preRequiredTypes.getRequiredType(ConnectionFactory.class),
                    preRequiredTypes.getRequiredType(FriendService.class)
            );
        }
    }
}
