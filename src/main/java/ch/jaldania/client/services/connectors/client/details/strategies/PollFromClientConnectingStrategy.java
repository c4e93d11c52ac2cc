/*
 * Long-polls friends for messages. Whenever the friend finder reports a friend's address,
 * connectToAddress runs a blocking loop that sends an authorized HTTP request to that address and
 * hands each returned body to the message handler manager. A shared synchronized set records which
 * connection infos are being polled, so a call for an entry already in the set returns at once,
 * and isPollingFrom reads the same set. A 403 or an unexpected status backs off with a delay that
 * doubles from one second up to one minute. Timeouts, refused or closed connections, 503 and
 * interruption end the loop.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.helpers.HttpHelper;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.services.InjectableHttpClient;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollFromClientConnectingStrategy implements ConnectingStrategy {

    /**
     * Sent as the Content-Type header of every poll request.
     */
    public static final String CROW_BACKUP_CLIENT_CLIENT_MEDIA_TYPE = "application/cb";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Bounds of the back-off delay: it starts at the minimum, doubles after each failed attempt
     * and is capped at the maximum.
     */
    private static final Duration MINIMAL_RETRY_DELAY = Duration.ofSeconds(1);
    private static final Duration MAXIMAL_RETRY_DELAY = Duration.ofMinutes(1);
    private final LoggedInUser loggedInUser;
    private final HttpClient httpClient;
    private final MessageHandlerManager messageHandlerManager;
    private final PeerAuthentication peerAuthentication;
    /**
     * Holds an entry for each connection info whose polling loop is running; it is written by
     * polling threads and read by isPollingFrom.
     */
    @ActualValueIsThreadSafe
    private final Set<FriendFinder.FriendConnectionInfo> openConnections = Collections.synchronizedSet(new HashSet<>());


    public PollFromClientConnectingStrategy(FriendFinder friendFinder, MessageHandlerManager messageHandlerManager, LoggedInUser loggedInUser, PeerAuthentication peerAuthentication, InjectableHttpClient injectableHttpClient) {
        this.loggedInUser = loggedInUser;
        this.peerAuthentication = peerAuthentication;
        this.httpClient = injectableHttpClient;
        this.messageHandlerManager = messageHandlerManager;

        // connectToAddress runs on whichever thread notifies the observer and blocks that thread
        // until its polling loop stops.
        friendFinder.addObserver(this::connectToAddress);
    }

    @Override
    public void init(List<FriendInfo> friends) {

    }

    /**
     * Polls one friend address until a stopping condition occurs, unless an equal connection info
     * is already being polled.
     */
    public void connectToAddress(FriendFinder.FriendConnectionInfo connectionInfo) {
        boolean connectionDidNotAlreadyExist = openConnections.add(connectionInfo);
        if (connectionDidNotAlreadyExist) {
            // Reset to the minimum after each successful poll, so back-off only grows across
            // consecutive failures.
            Duration retryIn = MINIMAL_RETRY_DELAY;

            do {
                logger.debug("Started pulling from friend: {}", connectionInfo);

                long start = System.currentTimeMillis();
                try {
                    // The authorization header is created anew for each request, and the URI
                    // combines the friend's address with a route built from the friend's id and
                    // our own id.
                    final HttpResponse<byte[]> httpResponse = httpClient.send(HttpRequest.newBuilder().uri(URI.create(connectionInfo.address() + Routes.client2clientPoll(connectionInfo.friend().id(), loggedInUser.getId()))).setHeader("Content-Type", CROW_BACKUP_CLIENT_CLIENT_MEDIA_TYPE).setHeader("Crow-Poll-Authorization", peerAuthentication.createPollAuthorization(connectionInfo.friend().id())).build(), HttpResponse.BodyHandlers.ofByteArray());

                    switch (HttpStatus.of(httpResponse.statusCode())) {
                        case ok -> {
                            retryIn = MINIMAL_RETRY_DELAY;

                            byte[] messageBytes = httpResponse.body();
                            // A failure while handling one message is logged, and the loop keeps
                            // polling instead of ending.
                            try {
                                messageHandlerManager.handleReceivedMessage(messageBytes);
                            } catch (RuntimeException e) {
                                logger.error("Failed to handle a message which was polled from a friend (" + messageBytes.length + " bytes)", e);
                            }
                        }
                        case forbidden -> {
                            logger.info("Retrying to pull from friend " + connectionInfo.friend() + " in " + retryIn + " because it rejected our authorization (status 403), maybe it does not know our public key yet");
                            Thread.sleep(retryIn);
                            // With a one-second start, the delays go 1, 2, 4, 8, 16, 32 seconds,
                            // and then 64 is capped to 60 seconds for every later retry.
                            retryIn = min(retryIn.multipliedBy(2), MAXIMAL_RETRY_DELAY);
                        }
                        case serviceUnavailable -> {
                            logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because got status 503 (service unavailable)");
                            return;
                        }
                        // The poll expired without a message, so the loop polls again at once,
                        // without sleeping or changing the delay.
                        case requestTimeout -> {
                            logger.debug("Got a {} after {}ms from {} while pulling messages.", httpResponse.statusCode(), System.currentTimeMillis() - start, connectionInfo.friend());
                        }
                        default -> {
                            logger.warn("Retrying to pull from friend " + connectionInfo.friend() + " in " + retryIn + " because it responded with unexpected status " + httpResponse.statusCode());
                            Thread.sleep(retryIn);
                            retryIn = min(retryIn.multipliedBy(2), MAXIMAL_RETRY_DELAY);
                        }
                    }
                } catch (HttpTimeoutException e) {
                    logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because the connection timed out after " + (System.currentTimeMillis() - start) + "ms");
                    return;
                } catch (IOException e) {
                    if (HttpHelper.isConnectionRefusedException(e)) {
                        logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection refused: " + e.getMessage());
                        return;
                    } else if (HttpHelper.isConnectionClosedException(e)) {
                        logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection was closed: " + e.getMessage());
                        return;
                    } else {
                        // Any other I/O failure is logged, and the loop polls again immediately,
                        // without a delay.
                        logger.error("Pulling messages from friend " + connectionInfo.friend() + " failed after " + (System.currentTimeMillis() - start) + "ms", e);
                    }
                } catch (InterruptedException e) {
                    logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection interrupted: " + e.getMessage());
                    return;
                } finally {
                    // Runs on every iteration, including the returning branches, so the entry
                    // never outlives its loop.
                    openConnections.remove(connectionInfo);
                }

                Thread.yield();

                // If another call added an equal connection info in the short gap after the
                // removal, add returns false. This loop then ends and leaves the polling to that
                // call.
                connectionDidNotAlreadyExist = openConnections.add(connectionInfo);
            } while (connectionDidNotAlreadyExist);
        }
    }

    public boolean isPollingFrom(long friendId) {
        // Streaming over a synchronized set does not lock it, so the set's own monitor is held for
        // the whole traversal.
        synchronized (openConnections) {
            return openConnections.stream().anyMatch(connectionInfo -> connectionInfo.friend().id() == friendId);
        }
    }

    private static Duration min(Duration duration1, Duration duration2) {
        // When both durations are equal, the first one is returned.
        if (duration1.compareTo(duration2) <= 0) {
            return duration1;
        } else {
            return duration2;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public String toString() {
        return "PollFromClientConnectingStrategy{" + "loggedInUser=" + loggedInUser + '}';
    }

}
