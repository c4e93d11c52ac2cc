/*
 * init asks the friendship server for this user's letterbox fetch URLs and starts one loop on a
 * virtual thread for each URL that is not already being fetched. Each loop long-polls its URL,
 * passes every 200 body to MessageHandlerManager and polls again. fetchedUrls holds a URL from the
 * moment init claims it until its loop ends, so calling init again restarts only the loops that
 * have stopped. close sets the closed flag and interrupts the executor's threads, which ends all
 * loops.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches what friends posted to this user's letterboxes on the server (see
 * PushToServerConnectingStrategy): one long poll per letterbox whose fetch URL the server hands out.
 * Fetching is what makes the user count as online at the server.
 */
public class PollFromServerConnectingStrategy implements ConnectingStrategy {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final FriendshipServerConnector friendshipServerConnector;
    private final ServerAuthenticationToken serverAuthenticationToken;
    private final MessageHandlerManager messageHandlerManager;
    private final HttpClient httpClient;
    /**
     * A concurrent set, because init adds to it while the fetch threads remove from it.
     */
    private final Set<String> fetchedUrls = ConcurrentHashMap.newKeySet();
    /**
     * Each letterbox loop blocks on a long poll, so each one gets its own virtual thread.
     */
    private final ExecutorService executor = ThreadPoolHelper.newVirtualThreadExecutor("poll-from-server");
    /**
     * Volatile so that the fetch threads see close without locking. Both init and the loop
     * condition read it.
     */
    private volatile boolean closed;

    public PollFromServerConnectingStrategy(FriendshipServerConnector friendshipServerConnector, ServerAuthenticationToken serverAuthenticationToken,
                                            MessageHandlerManager messageHandlerManager, HttpClient httpClient) {
        this.friendshipServerConnector = friendshipServerConnector;
        this.serverAuthenticationToken = serverAuthenticationToken;
        this.messageHandlerManager = messageHandlerManager;
        this.httpClient = httpClient;
    }

    /**
     * Starts fetching the letterboxes not fetched yet; a fetch that stopped starts again here.
     */
    @Override
    public void init(List<FriendInfo> friends) {
        // The server is asked for the URLs on every init, with the current authentication token.
        // The friends argument is not used.
        for (String url : friendshipServerConnector.getLetterboxFetchUrls(serverAuthenticationToken.get())) {
            // add returns false for a URL whose loop is still running, so a repeated init never
            // starts two loops on the same letterbox. After close, no new loop is started.
            if (!closed && fetchedUrls.add(url)) {
                executor.execute(() -> fetch(url));
            }
        }
    }

    /**
     * Stops when the letterbox is gone (404) or the server cannot be reached.
     */
    private void fetch(String url) {
        try {
            while (!closed) {
                // The request timeout is MAX_CONNECTION_DURATION plus 10 seconds. A request that
                // runs past it throws HttpTimeoutException, which is an IOException, so it ends
                // this loop until the next init.
                HttpResponse<byte[]> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Constants.MAX_CONNECTION_DURATION.plusSeconds(10))
                        .build(), HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() == HttpStatus.ok.getStatusCode()) {
                    try {
                        // A handler failure is logged with the size of the message and the loop
                        // goes on. One message that cannot be handled does not stop the letterbox
                        // from being fetched.
                        messageHandlerManager.handleReceivedMessage(response.body());
                    } catch (RuntimeException e) {
                        logger.error("Failed to handle a message fetched from a letterbox (" + response.body().length + " bytes)", e);
                    }
                } else if (response.statusCode() != 204) {
                    logger.info("Stopped fetching a letterbox because it answered status {}", response.statusCode());
                    // 204 falls through and polls again; the long poll ended without a message.
                    // Any other status, such as 404 for a letterbox that is gone, ends the loop.
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // An interrupt from close arrives here as InterruptedException, and a network failure
            // arrives as IOException. Both only end the loop.
            logger.info("Stopped fetching a letterbox: {}", e.toString());
        } finally {
            // Releases the URL on every kind of exit, so that a later init can start fetching it
            // again.
            fetchedUrls.remove(url);
        }
    }

    @Override
    public void close() {
        closed = true;
        // shutdownNow interrupts the threads that are blocked in httpClient.send, which ends their
        // loops.
        executor.shutdownNow();
    }

    @Override
    public String toString() {
        return "PollFromServerConnectingStrategy{fetching " + fetchedUrls.size() + " letterboxes}";
    }
}
