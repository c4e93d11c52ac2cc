/*
 * Keeps, for the logged-in user, the live list of connections to friends and the connecting
 * strategies that create them. Construction schedules start on a single-thread scheduler. start
 * builds the strategies, turns FriendFinder discoveries into PushToClientConnections, and reruns
 * initStrategies on friend changes and at a fixed delay. New connections go through addConnection,
 * which completes the current connectionChange future that sending threads wait on while a friend
 * has no open connection. Messages are serialized and sent on virtual threads over the most
 * preferred open connection, and received ones go to the lazily built MessageHandlerManager.
 */
package ch.jaldania.client.services.connectors.client;

import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.connections.Connection;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientConnection;
import ch.jaldania.client.services.connectors.client.details.connections.PushToClientConnection;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.client.details.strategies.GetPolledFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromServerConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PushToServerConnectingStrategy;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.InjectableHttpClient;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connections to the friends' daemons of the logged-in user: finds the friends, keeps the open
 * connections per friend, sends messages over them and hands received ones to the handlers.
 * Connecting starts at login, and again on every friend change and every FriendFinder.INTERVAL.
 */
@LoggedInInjector.EagerLoadOnLogin
public class ConnectionFactory {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Leaves room for the signature and the wrapping below the 1,100,000 bytes a friend accepts.
     */
    private static final int MAX_CHUNK_SIZE_IN_BYTES = 1_000_000;
    /**
     * The best first: straight to the friend with a receipt, as the answer to the friend's poll, via the server.
     */
    private static final List<Class<? extends Connection>> CONNECTION_TYPES_BY_PREFERENCE =
            List.of(PushToClientConnection.class, GetPolledFromClientConnection.class, PushToServerConnection.class);

    private final LoggedInUser loggedInUser;
    private final FriendService friendService;
    private final MessageSerializer messageSerializer;
    private final LoggedInInjector injector;
    private final PeerAuthentication peerAuthentication;
    private final FriendFinder friendFinder;
    /**
     * One HTTP client shared by the push connections and by every strategy built in start.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Built with the object rather than in start, so its getter never returns null; connections it
     * opens reach the list through addConnection.
     */
    private final GetPolledFromClientConnectingStrategy getPolledFromClientConnectingStrategy = new GetPolledFromClientConnectingStrategy(this::addConnection);
    /**
     * The list order is the order in which initStrategies initialises the strategies and close
     * closes them.
     */
    private final List<ConnectingStrategy> strategies = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write so strategy callbacks can add, getOpenConnectionsTo can remove and send
     * threads can read at the same time without locking.
     */
    private final Collection<Connection> connections = new CopyOnWriteArrayList<>();
    /**
     * Holds the future for the current state of the connections; each change swaps in a fresh one
     * and completes the old, waking everyone who took it.
     */
    private final AtomicReference<CrowCompletableFuture<Void>> connectionChange = new AtomicReference<>(new CrowCompletableFuture<>());
    /**
     * Virtual threads, since each forceSend may block for long, waiting for a connection or for
     * the friend's receipt.
     */
    private final ExecutorService sendExecutor = ThreadPoolHelper.newVirtualThreadExecutor("send-to-friend");
    /**
     * One thread, so that the strategies are started and initialised one after the other.
     */
    private final ScheduledExecutorService connectingScheduler = ThreadPoolHelper.newScheduler("connect-to-friends");
    /**
     * Set once by getMessageHandlerManager; volatile so the unlocked read of the double-checked
     * lookup sees a fully built manager.
     */
    @Nullable
    private volatile MessageHandlerManager messageHandlerManager;
    /**
     * Null until start has run; getConnectionQualityTo reads it once into a local before testing
     * it.
     */
    @Nullable
    private volatile PollFromClientConnectingStrategy pollFromClientConnectingStrategy;

    public ConnectionFactory(SigningService signingService, FriendService friendService, LoggedInUser loggedInUser, MessageSerializer messageSerializer,
                             LoggedInInjector injector, ServerAuthenticationToken serverAuthenticationToken, ApplicationServerConnector applicationServerConnector,
                             FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService) {
        this.loggedInUser = loggedInUser;
        this.friendService = friendService;
        this.messageSerializer = messageSerializer;
        this.injector = injector;
        this.peerAuthentication = new PeerAuthentication(signingService, friendService, loggedInUser);
        this.friendFinder = new FriendFinder(this, loggedInUser, peerAuthentication, serverAuthenticationToken, applicationServerConnector, shutdownService);
        shutdownService.onShutdown(this::close);
        // Started on the scheduler, after the injector holds this object: the message handlers may need it.
        connectingScheduler.execute(new ErrorLoggingRunnable(() -> start(serverAuthenticationToken, friendshipServerConnector)));
    }

    private void start(ServerAuthenticationToken serverAuthenticationToken, FriendshipServerConnector friendshipServerConnector) {
        // Every address FriendFinder reports for a friend becomes a PushToClientConnection, added
        // like any other.
        friendFinder.addObserver(found -> addConnection(new PushToClientConnection(httpClient, peerAuthentication, found.friend(), found.address())));
        PollFromClientConnectingStrategy pollFromClient = new PollFromClientConnectingStrategy(friendFinder, getMessageHandlerManager(), loggedInUser,
                peerAuthentication, new InjectableHttpClient(httpClient));
        pollFromClientConnectingStrategy = pollFromClient;
        // Fetching our letterboxes first makes us online for the friends' PushToServerConnectingStrategy.
        strategies.addAll(List.of(new PollFromServerConnectingStrategy(friendshipServerConnector, serverAuthenticationToken, getMessageHandlerManager(), httpClient),
                pollFromClient, getPolledFromClientConnectingStrategy,
                new PushToServerConnectingStrategy(this::addConnection, this, httpClient, friendshipServerConnector, serverAuthenticationToken)));
        // Friend changes are queued on the same single thread, so they never run init at the same
        // time as the periodic pass.
        friendService.onFriendChanged(() -> connectingScheduler.execute(new ErrorLoggingRunnable(this::initStrategies)));
        // Fixed delay with initial delay zero: the first init and hello happen at once, and each
        // later run starts INTERVAL after the previous one finished.
        connectingScheduler.scheduleWithFixedDelay(new ErrorLoggingRunnable(() -> {
            initStrategies();
            friendFinder.shoutHello();
        }), 0, FriendFinder.INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    private void initStrategies() {
        // The friend list is read once, so FriendFinder and all strategies are initialised with
        // the same friends.
        List<FriendInfo> friends = friendService.getConfirmedFriends();
        new ErrorLoggingRunnable(() -> friendFinder.init(friends)).run();
        strategies.forEach(strategy -> new ErrorLoggingRunnable(() -> strategy.init(friends)).run());
    }

    /**
     * Callback for FriendFinder and the strategies; the change wakes every waiting send, whichever
     * friend it waits for.
     */
    private void addConnection(Connection connection) {
        logger.info("New connection: {}", connection);
        connections.add(connection);
        connectionChanged();
    }

    private void connectionChanged() {
        // getAndSet makes the swap atomic, so each future is completed once, and a waiter that
        // took the new one waits for the next change.
        connectionChange.getAndSet(new CrowCompletableFuture<>()).complete(null);
    }

    /**
     * Drops the closed connections first.
     */
    private List<Connection> getOpenConnectionsTo(long friendId) {
        // removeIf is true only when something was removed, so waiters wake only then; closed
        // connections are pruned nowhere else in this class.
        if (connections.removeIf(connection -> !connection.isOpen())) {
            connectionChanged();
        }
        return connections.stream().filter(connection -> connection.getFriendId() == friendId).toList();
    }

    public PeerAuthentication getPeerAuthentication() {
        return peerAuthentication;
    }

    /**
     * Built at the first call, with one handler per message class: the AbstractMessageHandlers found in
     * ch.jaldania.client.services, each built by the LoggedInInjector through its nested Factory.
     */
    public MessageHandlerManager getMessageHandlerManager() {
        // Double-checked locking: the unlocked read avoids synchronising once the manager exists,
        // and the second read inside the lock stops two threads from each building one.
        MessageHandlerManager manager = messageHandlerManager;
        if (manager == null) {
            synchronized (this) {
                manager = messageHandlerManager;
                if (manager == null) {
                    manager = buildMessageHandlerManager();
                    messageHandlerManager = manager;
                }
            }
        }
        return manager;
    }

    @SuppressWarnings("rawtypes")
    private MessageHandlerManager buildMessageHandlerManager() {
        Map<Class<?>, AbstractMessageHandler<?>> handlers = new HashMap<>();
        // Each handler class found is created through the injector, so building the manager may
        // build other logged-in objects.
        for (Class<? extends AbstractMessageHandler> type : FindClassesHelper.getClassesImplementing(AbstractMessageHandler.class, "ch.jaldania.client.services")) {
            AbstractMessageHandler<?> handler = injector.getInstance(type);
            AbstractMessageHandler<?> other = handlers.put(handler.getMessageClass(), handler);
            // Two handlers for one message class fail the whole build instead of one replacing the
            // other.
            if (other != null) {
                throw new IllegalStateException("Two handlers for " + handler.getMessageClass() + ": " + handler + " and " + other);
            }
        }
        logger.debug("Message handlers: {}", handlers.values());
        return new MessageHandlerManager(messageSerializer, friendService, new ImmutableMap<>(handlers));
    }

    public GetPolledFromClientConnectingStrategy getGetPolledFromClientConnectingStrategy() {
        return getPolledFromClientConnectingStrategy;
    }

    /**
     * Completes when a connection to a friend opens or closes.
     */
    public CrowCompletableFuture<Void> awaitConnectionChange() {
        // Callers must take this future before looking at the connections, as send does, or a
        // change between the two is missed.
        return connectionChange.get();
    }

    public boolean isReachable(FriendInfo friend) {
        // Counts only open connections and prunes closed ones as a side effect; polling through
        // PollFromClientConnectingStrategy counts in getConnectionQualityTo but not here.
        return !getOpenConnectionsTo(friend.id()).isEmpty();
    }

    public boolean hasConnectionOfTypeTo(UserInfo friend, Class<? extends Connection> connectionType) {
        return getOpenConnectionsTo(friend.id()).stream().anyMatch(connectionType::isInstance);
    }

    public ConnectionQuality getConnectionQualityTo(FriendInfo friend) {
        List<Connection> open = getOpenConnectionsTo(friend.id());
        PollFromClientConnectingStrategy pollFromClient = pollFromClientConnectingStrategy;
        // That polling is no entry in connections, so it is asked for separately and also counts
        // toward the final reachable flag.
        boolean pollFromClientIsOpen = pollFromClient != null && pollFromClient.isPollingFrom(friend.id());
        return new ConnectionQuality(open.stream().anyMatch(PushToClientConnection.class::isInstance), pollFromClientIsOpen,
                open.stream().anyMatch(GetPolledFromClientConnection.class::isInstance), open.stream().anyMatch(PushToServerConnection.class::isInstance),
                pollFromClientIsOpen || !open.isEmpty());
    }

    /**
     * Sends over the best connection, waiting for one if the friend is not reachable yet; completes
     * when the friend has received the message.
     */
    public CrowCompletableFuture<Void> forceSend(AbstractMessage message, UserInfo friend) {
        // Serialization runs on the send thread too, so a serializer failure completes the
        // returned future exceptionally instead of throwing here.
        return CrowCompletableFuture.runOn(sendExecutor, () -> send(messageSerializer.serialize(message, friend), friend));
    }

    private void send(byte[] message, UserInfo friend) {
        // Loops until one connection accepts the message; the loop has no timeout of its own.
        while (true) {
            // taken before looking at the connections, so that a connection opening in between is not missed
            CrowCompletableFuture<Void> change = awaitConnectionChange();
            Optional<Connection> best = getOpenConnectionsTo(friend.id()).stream()
                    .min(Comparator.comparingInt(connection -> CONNECTION_TYPES_BY_PREFERENCE.indexOf(connection.getClass())));
            if (best.isEmpty()) {
                // Waits for the next open or close, then looks again.
                change.join();
                continue;
            }
            try {
                best.get().send(message);
                return;
            } catch (IOException e) {
                logger.info("Could not send to {} over {}, trying another way: {}", friend, best.get(), e.toString());
                // The failed connection is closed and the loop chooses again among those still
                // open.
                best.get().close();
            }
        }
    }

    /**
     * Sends in the background; a failure is only logged.
     */
    public void submitSend(AbstractMessage message, UserInfo friend) {
        // Returning null from exceptionally ends the failure in the log; the caller gets no result
        // to look at.
        forceSend(message, friend).exceptionally(failure -> {
            logger.warn("Could not send a " + message.getClass().getSimpleName() + " to " + friend, failure);
            return null;
        });
    }

    /**
     * Splits the items, in order, into lists whose sizes add up to at most getMaxChunkSizeInBytes;
     * an item larger than that gets a list of its own. No items give no lists.
     */
    public <T> List<ArrayList<T>> splitInSendableChunks(Collection<T> items, Function<? super T, Integer> sizeOf) {
        // Example with the 1,000,000 limit: sizes 600,000, 500,000 and 300,000 give [600,000] and
        // [500,000, 300,000], since 1,100,000 exceeds the limit but 800,000 does not. chunkSize is
        // a long, so adding many int sizes cannot overflow.
        List<ArrayList<T>> chunks = new ArrayList<>();
        ArrayList<T> chunk = new ArrayList<>();
        long chunkSize = 0;
        for (T item : items) {
            int size = sizeOf.apply(item);
            // The isEmpty test stops an empty list being emitted when an item over the limit
            // arrives while the current list is still empty.
            if (!chunk.isEmpty() && chunkSize + size > MAX_CHUNK_SIZE_IN_BYTES) {
                chunks.add(chunk);
                chunk = new ArrayList<>();
                chunkSize = 0;
            }
            chunk.add(item);
            chunkSize += size;
        }
        if (!chunk.isEmpty()) {
            chunks.add(chunk);
        }
        return chunks;
    }

    public int getMaxChunkSizeInBytes() {
        return MAX_CHUNK_SIZE_IN_BYTES;
    }

    private void close() {
        // The scheduler stops first so no further init runs while FriendFinder and the strategies
        // close; shutdownNow on sendExecutor then interrupts sends still waiting.
        connectingScheduler.shutdownNow();
        friendFinder.close();
        strategies.forEach(ConnectingStrategy::close);
        sendExecutor.shutdownNow();
    }

    @Override
    public String toString() {
        return "ConnectionFactory{" + peerAuthentication + ", connections=" + connections + '}';
    }

    /**
     * Created by CDI with the server connectors and ShutdownService; the other collaborators are
     * logged-in objects listed in getPreRequiredTypes, which must exist before build.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<ConnectionFactory> {

        private final ApplicationServerConnector applicationServerConnector;
        private final FriendshipServerConnector friendshipServerConnector;
        private final ShutdownService shutdownService;

        @Inject
        public Factory(ApplicationServerConnector applicationServerConnector, FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService) {
            this.applicationServerConnector = applicationServerConnector;
            this.friendshipServerConnector = friendshipServerConnector;
            this.shutdownService = shutdownService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(SigningService.class, FriendService.class, LoggedInUser.class, MessageSerializer.class, LoggedInInjector.class,
                    ServerAuthenticationToken.class);
        }

        @Override
        public ConnectionFactory build(PreRequiredTypes preRequiredTypes) {
            return new ConnectionFactory(
                    preRequiredTypes.getRequiredType(SigningService.class),
                    preRequiredTypes.getRequiredType(FriendService.class),
                    preRequiredTypes.getRequiredType(LoggedInUser.class),
                    preRequiredTypes.getRequiredType(MessageSerializer.class),
                    preRequiredTypes.getRequiredType(LoggedInInjector.class),
                    preRequiredTypes.getRequiredType(ServerAuthenticationToken.class),
                    applicationServerConnector,
                    friendshipServerConnector,
                    shutdownService
            );
        }
    }
}
