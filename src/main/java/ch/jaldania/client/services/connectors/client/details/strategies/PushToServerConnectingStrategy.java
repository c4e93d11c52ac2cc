/*
 * Looks up a letterbox post URL for each friend from the friendship server and probes the status
 * URL derived from it over HTTP. When the friend reports online, it wraps the URL in a push
 * connection and hands that connection to the new-connection handler. init runs the lookups on a
 * shared virtual-thread executor, waits for them, then re-checks every connection it recorded
 * earlier. existingConnections is the state these steps share: handleNewLetterboxPostUrl adds to
 * it, and checkExistingConnections prunes closed or offline entries. Each status probe turns a
 * failed request or a non-OK response into an offline Status instead of a failed stage.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.HttpHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushToServerConnectingStrategy implements ConnectingStrategy {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final NewConnectionHandler newConnectionHandler;
  private final ConnectionFactory connectionFactory;
  private final HttpClient httpClient;
  private final FriendshipServerConnector friendshipServerConnector;
  private final ServerAuthenticationToken serverAuthenticationToken;
  private final JsonService jsonService;
  /**
   * Holds the connections this strategy created, keyed by friend. It is concurrent because
   * callbacks on executor threads add entries while checkExistingConnections removes them.
   */
  private final ConcurrentHashMap<UserInfo, PushToServerConnection> existingConnections = new ConcurrentHashMap<>();

  /**
   * Static, so one executor serves every instance; it runs both the per-friend lookups and the
   * handling of HTTP responses.
   */
  private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("push-to-server-connecting-strategy");

  public PushToServerConnectingStrategy(NewConnectionHandler newConnectionHandler, ConnectionFactory connectionFactory, HttpClient httpClient, FriendshipServerConnector friendshipServerConnector, ServerAuthenticationToken serverAuthenticationToken) {
    this.newConnectionHandler = newConnectionHandler;
    this.connectionFactory = connectionFactory;
    this.httpClient = httpClient;
    this.friendshipServerConnector = friendshipServerConnector;
    this.serverAuthenticationToken = serverAuthenticationToken;
    jsonService = JsonService.get();
  }

  @Override
  public void init(List<FriendInfo> friends) {
    List<CompletableFuture<Void>> initialChecks = new ArrayList<>();
    for (FriendInfo friend : friends) {
      UserInfo friendInfo = friend.toUserInfo();
      if (!connectionFactory.hasConnectionOfTypeTo(friendInfo, PushToServerConnection.class)) {
        initialChecks.add(
            CrowCompletableFuture.runOn(
                executor,
                () -> {
                  // An empty result means the server gave no URL for this friend; only a warning
                  // is logged and no connection is attempted.
                  Optional<String> letterboxPostUrl = friendshipServerConnector.getLetterboxPostUrl2(friendInfo.id(), serverAuthenticationToken.get());
                  letterboxPostUrl.ifPresentOrElse(
                      url -> {
                        logger.debug("Got letterbox post url for friend {}: {}", friendInfo, url);
                        // A retryCount of 3 allows up to three more probes after the first, 5
                        // seconds apart. join keeps this task busy until the first probe's
                        // callback has run.
                        handleNewLetterboxPostUrl(url, friendInfo, 3).toCompletableFuture().join();
                      },
                      () -> logger.warn("Failed to get letterbox post url for friend {} (are you friends?)", friendInfo)
                  );
                }
            )
        );
      }
    }

    CompletionStageHelper.join(initialChecks).toCompletableFuture().join();
    checkExistingConnections();
  }

  /**
   * The returned stage completes after one status check and its callback. An online friend gets a
   * connection whose status supplier re-probes the same URL. An offline friend with retries left
   * sleeps 5 seconds on the callback thread and recurses with retryCount - 1, so a start of 3
   * gives at most four probes; at 0 the friend is dropped without a log.
   */
  private CompletionStage<Void> handleNewLetterboxPostUrl(String letterboxPostUrl, UserInfo friendInfo, int retryCount) {
      return checkIsFriendOnline(letterboxPostUrl, friendInfo).thenAccept(friendStatus -> {
      logger.debug("Friend {} is online: {}", friendInfo, friendStatus.isOnline());
      if (friendStatus.isOnline()) {
        PushToServerConnection newConnection = new PushToServerConnection(httpClient, friendInfo, () -> checkIsFriendOnline(letterboxPostUrl, friendInfo), letterboxPostUrl);
        newConnectionHandler.accept(newConnection);
        existingConnections.put(friendInfo, newConnection);
      } else if (retryCount > 0) {
        logger.debug("Friend {} is not online, retrying in 5 seconds ({} retries left)", friendInfo, retryCount);
        try {
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that the catch swallowed; the retry still follows.
          Thread.currentThread().interrupt();
        }
        handleNewLetterboxPostUrl(letterboxPostUrl, friendInfo, retryCount - 1);
      }
    });
  }

  private void checkExistingConnections() {
    // Iterates over a copy so that entries can be removed from the live map inside the loop.
    Map<UserInfo, PushToServerConnection> connectionsToCheck = new HashMap<>(existingConnections);
    List<CompletableFuture<?>> connectionsBeingChecked = new ArrayList<>();

    for (UserInfo friend : connectionsToCheck.keySet()) {
      PushToServerConnection connectionToCheck = connectionsToCheck.get(friend);
      // A closed connection is dropped without a network check.
      if (!connectionToCheck.isOpen()) {
        existingConnections.remove(friend);
        continue;
      }

      CompletionStage<Void> friendStatusCheck = connectionToCheck.getFriendStatus().thenAccept(friendStatus -> {
        if (!friendStatus.isOnline()) {
          // An offline friend is removed from the map before close, so later passes won't check it
          // again.
          PushToServerConnection connection = existingConnections.remove(friend);
          connection.close();
        }
      });
      connectionsBeingChecked.add(friendStatusCheck.toCompletableFuture());
    }

    // Waits for all status checks so that pruning is finished when init returns.
    connectionsBeingChecked.forEach(CompletableFuture::join);
  }

  /**
   * Sends a plain GET to the status URL and handles the outcome on the executor. A 200 body is
   * parsed as Status, with Status(false) as the parser's fallback. Any other status code, or an
   * exception, also yields Status(false).
   */
  private CompletionStage<Status> checkIsFriendOnline(String letterboxPostUrl, UserInfo friend) {
    String statusUrl = createLetterboxStatusUrl(letterboxPostUrl);
    return httpClient.sendAsync(
                    HttpRequest.newBuilder()
                            .uri(URI.create(statusUrl))
                            .build(),
                    HttpResponse.BodyHandlers.ofByteArray())
            .handleAsync(
                (httpResponse, exception) -> {
                  if (exception == null) {
                    if (httpResponse.statusCode() == HttpStatus.ok.getStatusCode()) {
                      return jsonService.fromJson(httpResponse.body(), Status.class, () -> new Status(false));
                    }

                    logger.warn("Failed to check online status for friend " + friend + " at " + statusUrl + ", got response status " + httpResponse.statusCode());
                    return new Status(false);
                  }

                  // An async failure may arrive wrapped in CompletionException; unwrapping it lets
                  // the HttpHelper checks see the real cause.
                  if (exception instanceof CompletionException) {
                    exception = exception.getCause();
                  }

                  // Known network conditions get a one-line message; anything else logs the full
                  // stack trace.
                  if (HttpHelper.isConnectionRefusedException(exception)) {
                    logger.error("Failed to check online status for friend at " + statusUrl + ", connection refused.");
                  } else if (HttpHelper.isConnectionTimedOutException(exception)) {
                    logger.error("Failed to check online status for friend at " + statusUrl + ", connection timed out.");
                  } else if (HttpHelper.isProbablyNoInternetException(exception)) {
                    logger.error("Failed to check online status for friend at " + statusUrl + ", probably no internet.");
                  } else {
                    logger.error("Failed to check online status for friend at " + statusUrl, exception);
                  }

                  return new Status(false);
                },
                executor
            );
  }

  private static String createLetterboxStatusUrl(String letterboxPostUrl) {
    // Splits on an optional slash followed by '?', then inserts '/status?' after the first part.
    // Example: 'base/inbox?k=v' and 'base/inbox/?k=v' both become 'base/inbox/status?k=v'. Without
    // a '?' the split gives one part, and the result is 'base/inbox/status?'.
    List<String> urlParts = new ArrayList<>(List.of(letterboxPostUrl.split("/?\\?")));
    urlParts.add(1, "/status?");
    return String.join("", urlParts);
  }

  @Override
  public void close() {}

  @Override
  public String toString() {
    return "PushToServerConnectingStrategy{}";
  }
}
