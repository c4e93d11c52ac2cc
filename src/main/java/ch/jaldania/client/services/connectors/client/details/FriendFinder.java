/*
 * Finds network addresses at which friends' daemons answer and reports them to observers. Known
 * addresses from friend info are tried by an HTTP ping with a challenge and signed proof, but only
 * if they were updated within the last 30 minutes. On the local network, hello datagrams are
 * broadcast and also received on a UDP port by a listener thread; a matching friend is pinged at
 * the sender's IP and the daemon port it advertised, and plain hellos are answered with an
 * acknowledgement. init must run first to open the listener and register friends; close ends the
 * listener.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.architecture.LockObject;
import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.connections.PushToClientConnection;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendFinder {

    /**
     * The address age limit below is ten of these intervals: 10 × 3 minutes = 30 minutes.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(3);
    /**
     * The system property overrides the UDP port; a value that is not an integer makes the
     * constructor throw NumberFormatException.
     */
    private static final String PORT_PROPERTY = "client-client-port";
    private static final String DEFAULT_PORT = "58325";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final Duration MAXIMUM_ADDRESSES_AGE = INTERVAL.multipliedBy(10);
    private final CopyOnWriteArrayList<Consumer<FriendConnectionInfo>> observers = new CopyOnWriteArrayList<>();
    private final ConnectionFactory connectionFactory;
    private final LoggedInUser user;
    private final PeerAuthentication peerAuthentication;
    /**
     * Friends registered by init; listener tasks iterate over this list concurrently to match
     * hello senders, hence a copy-on-write list.
     */
    private final CopyOnWriteArrayList<UserInfo> friends = new CopyOnWriteArrayList<>();
    private final HttpClient httpClient;
    private final ApplicationServerConnector applicationServerConnector;
    private final ServerAuthenticationToken serverAuthenticationToken;
    private final LockObject socketLock = new LockObject();
    @GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "socketLock")
    @Nullable
    private DatagramChannel channel;
    private final int friendFinderPort;
    /**
     * The port advertised in hellos, where friends should send the HTTP ping; distinct from the
     * UDP port above.
     */
    private final int daemonPort;

    private final ExecutorService executorService = ThreadPoolHelper.newVirtualThreadExecutor("friend-finder");

    public FriendFinder(
            ConnectionFactory connectionFactory,
            LoggedInUser loggedInUser,
            PeerAuthentication peerAuthentication,
            ServerAuthenticationToken serverAuthenticationToken,
            ApplicationServerConnector applicationServerConnector,
            ShutdownService shutdownService
    ) {
        this.connectionFactory = connectionFactory;
        this.user = loggedInUser;
        this.peerAuthentication = peerAuthentication;
        this.serverAuthenticationToken = serverAuthenticationToken;
        this.applicationServerConnector = applicationServerConnector;
        this.friendFinderPort = Integer.parseInt(System.getProperty(PORT_PROPERTY, DEFAULT_PORT));
        this.daemonPort = DaemonInfo.calculatePort();
        this.httpClient = HttpClient.newHttpClient();
        // The executor is shut down by the shutdown hook, not by close.
        shutdownService.onShutdown(executorService::shutdown);
    }

    /**
     * Only the first call opens the listener, but each call reports the current IP to the server.
     * A friend already registered, compared by UserInfo equality, is not pinged again, even if its
     * addresses changed since.
     */
    public void init(List<FriendInfo> friends) {
        synchronized (socketLock){
            if (channel == null) {
                initSocket();
            }
        }
        applicationServerConnector.reportCurrentIp(serverAuthenticationToken.get());
        for (FriendInfo friend : friends) {
            var friendInfo = friend.toUserInfo();
            if (!this.friends.contains(friendInfo)) {
                this.friends.add(friendInfo);
                for (String address : getCurrentAddresses(friend)) {
                    // One task per address, so all addresses of all new friends are pinged
                    // concurrently, and each success is reported on its own.
                    executorService.submit(() -> {
                        tryConnecting(friendInfo, address);
                    });
                }
            }
        }
    }

    @VisibleForTesting
    void tryConnecting(UserInfo friendInfo, String address) {
        if (testConnection(friendInfo, address)) {
            notifyObservers(new FriendConnectionInfo(friendInfo, address));
        }
    }

    /**
     * Stale or undated addresses are ignored. Example: addresses updated 31 minutes ago give an
     * empty list and no ping; updated 29 minutes ago they are returned as they are.
     */
    private Collection<String> getCurrentAddresses(FriendInfo friend) {
        var addressesUpdatedTime = friend.addressesUpdatedTime();
        if (addressesUpdatedTime == null || addressesUpdatedTime.isBefore(createOldestAcceptableAddressUpdateTime())) {
            return Collections.emptyList();
        } else {
            return friend.addresses();
        }
    }

    private ZonedDateTime createOldestAcceptableAddressUpdateTime() {
        return ZonedDateTime.now().minus(MAXIMUM_ADDRESSES_AGE);
    }

    public boolean testConnection(UserInfo friend, String address) {
        var url = address + Routes.client2clientPing(friend.id());
        var challenge = peerAuthentication.createPingChallenge();
        final HttpRequest request = HttpRequest
                .newBuilder()
                .timeout(Duration.ofSeconds(30))
                .uri(URI.create(url))
                .setHeader("Crow-Ping-Challenge", challenge.headerValue())
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response == null || !"ok".equals(response.body())) {
                return false;
            } else {
                return peerAuthentication.isValidPingProof(
                        friend,
                        challenge,
                        response.headers().firstValue("Crow-Ping-Proof").orElse(null)
                );
            }
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    private void initSocket() {
        try {
            // The field is set before bind, while init holds socketLock, so a concurrent close can
            // already reach this channel.
            var channel = DatagramChannel.open();
            this.channel = channel;
            // Binds on all local addresses at the configured port; if the port is taken, only a
            // warning is logged and no listener thread runs.
            channel.bind(new InetSocketAddress(friendFinderPort));
            final Thread thread = new Thread(() -> {
                try {
                    // A 256-byte buffer is reused for each datagram; per DatagramChannel.receive,
                    // bytes of a longer datagram beyond that are discarded.
                    ByteBuffer buf = ByteBuffer.allocate(256);
                    while (channel.isOpen()) {
                        // clear before receive and flip after it, so decoding reads exactly the
                        // bytes of this datagram.
                        buf.clear();
                        InetSocketAddress address = (InetSocketAddress) channel.receive(buf);
                        buf.flip();
                        final String received = StandardCharsets.UTF_8
                                .decode(buf).toString();
                        // Parsing and matching run on the executor so the loop returns to receive
                        // at once; a malformed message throws inside that task and does not stop
                        // the listener.
                        CrowCompletableFuture.runAsync(() -> {
                            var helloMessage = HelloMessage.parseFromString(received);
                            for (var friend : friends) {
                                if (friend.id() == helloMessage.userId()) {
                                    // A friend already reached through a direct push connection is
                                    // not pinged again, only logged.
                                    if (connectionFactory.hasConnectionOfTypeTo(friend, PushToClientConnection.class)) {
                                        logger.debug("Found {} on local network at {}, but having already a direct connection", friend.mail(), address);
                                    } else {
                                        logger.info("Found " + friend.mail() + " on local network at " + address + ", trying to connect");
                                        tryConnecting(friend, "http://" + address.getAddress().getHostAddress() + ":" + helloMessage.daemonPort());
                                    }
                                    // Only non-acknowledging hellos are answered, so two clients
                                    // do not keep replying to each other; the answer is sent even
                                    // when no new ping was made.
                                    if (!helloMessage.isAck()) {
                                        answerToHello(address.getAddress().getHostAddress());
                                    }
                                }
                            }
                        }, executorService);
                    }
                } catch (IOException ex) {
                    // Closing the channel makes the blocked receive throw, so a closed channel
                    // here means a normal stop rather than an error.
                    if (channel.isOpen()) {
                        logger.error("Error occurred listening for friend, giving up", ex);
                    } else {
                        logger.info("Stopped listening for friend");
                    }
                }
            }, "crow-friend-udp-listener");
            thread.start();
        } catch (IOException e) {
            logger.warn("Could not open Port " + friendFinderPort + " to listen for friends");
        }

    }

    /**
     * Each observer gets its own executor task, so observers run concurrently and in no fixed
     * order.
     */
    private void notifyObservers(FriendConnectionInfo connectionInfo) {
        for (Consumer<FriendConnectionInfo> observer : observers) {
            executorService.submit(() -> {
                observer.accept(connectionInfo);
            });
        }
    }

    public void addObserver(Consumer<FriendConnectionInfo> observer) {
        observers.add(observer);
    }

    /**
     * Closing the channel is what ends the listener thread; the field keeps the closed channel
     * afterwards.
     */
    public void close() {
        synchronized (socketLock){
            if(channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    logger.warn("Error while closing friend finder channel", e);
                }
            }
        }
    }

    /**
     * Sends a non-acknowledging hello to the broadcast address of each IPv4 interface that is up
     * and not loopback, then to an IPv6 multicast address. A failure on one address is logged and
     * the others are still tried; IPv6 failures are logged only at trace level.
     */
    public void shoutHello() {
        String broadcastMessage = new HelloMessage(user.getId(), daemonPort, false).parseToString();
        logger.debug("Shouting hello to friends on local network");
        try {
            for (var broadcastAddress : listAllBroadcastAddresses()) {
                try {
                    sendUDPMessage(broadcastMessage, broadcastAddress.getHostAddress());
                } catch (IOException | UnsupportedAddressTypeException e) {
                    logger.warn("Failed to search for friends over " + broadcastAddress + ": " + e.getMessage());
                }
            }
        } catch (SocketException e) {
            logger.error("Failed to search for friends with IPv4", e);
        }

        try {
            // IPv6 has no broadcast, so the hello goes to a multicast address instead.
            sendUDPMessage(broadcastMessage, "ff08::");
        } catch (IOException | UnsupportedAddressTypeException e) {
            logger.trace("Failed to search for friends with IPv6: {}", e.getMessage());
        }
    }

    private List<InetAddress> listAllBroadcastAddresses() throws SocketException {
        List<InetAddress> broadcastList = new ArrayList<>();
        // A SocketException is handled by the caller
        var interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();

            if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                continue;
            }

            // getBroadcast returns null for addresses without a broadcast address, such as IPv6
            // ones, so the filter leaves only IPv4 broadcast addresses.
            networkInterface.getInterfaceAddresses().stream()
                    .map(InterfaceAddress::getBroadcast)
                    .filter(Objects::nonNull)
                    .forEach(broadcastList::add);

        }
        return broadcastList;
    }

    /**
     * The reply carries the acknowledgement flag and this client's own daemon port; a failure is
     * logged and otherwise ignored.
     */
    private void answerToHello(String friendsHost) {
        try {
            String serializedMessage = new HelloMessage(user.getId(), daemonPort, true).parseToString();
            sendUDPMessage(serializedMessage, friendsHost);
        } catch (IOException e) {
            logger.error("Failed to response to friends calling", e);
        }
    }

    /**
     * Each message uses a new channel, closed by try-with-resources, with broadcast enabled. It is
     * sent to the same UDP port this client listens on, so peers must use that same port to be
     * found.
     */
    private void sendUDPMessage(String broadcastMessage, String host) throws IOException {
        try (DatagramChannel channel = DatagramChannel.open()) {
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            ByteBuffer buffer = ByteBuffer.wrap(broadcastMessage.getBytes(StandardCharsets.UTF_8));
            channel.send(buffer, new InetSocketAddress(InetAddress.getByName(host), friendFinderPort));
        }
    }

    @Override
    public String toString() {
        return "FriendFinder{" +
                observers.size() + " observers" +
                ", user=" + user +
                ", friends=" + friends +
                ", authToken=" + serverAuthenticationToken +
                '}';
    }

    public record FriendConnectionInfo(UserInfo friend, String address) {
    }

    /**
     * Wire format "userId,daemonPort", with ",ACK" appended for replies. Example: HelloMessage(42,
     * 7000, true) gives "42,7000,ACK". Parsing keeps the text before the first comma as the id
     * (42), removes the leading "digits," and every ",ACK" to get the port (7000), and sets the
     * flag from the suffix. Text that does not fit makes parseFromString throw
     * NumberFormatException.
     */
    @VisibleForTesting
    record HelloMessage(long userId, int daemonPort, boolean isAck) {
        private static final String ACK_FLAG = ",ACK";

        public static HelloMessage parseFromString(String string) {
            return new HelloMessage(
                    Long.parseLong(string.replaceAll(",.*", "")),
                    Integer.parseInt(string.replaceFirst("\\d+,", "").replaceAll(ACK_FLAG, "")),
                    string.endsWith(ACK_FLAG)
            );
        }

        public String parseToString() {
            return userId() + "," + daemonPort() + (isAck() ? ACK_FLAG : "");
        }
    }
}
