/*
 * Sends friendship, invite and letterbox requests to the server through the inherited apiCall and
 * apiCallOptional helpers, and keeps a per-token cache of the friendship list. Interface methods
 * with older signatures throw IllegalStateException, so callers must use the numbered variants.
 * For each ServerAuthenticationToken the map of running polls holds at most one long list request,
 * run on a dedicated executor. When that request finishes, its result goes into the WhenChanged
 * cache and, if the token is in keepPolling, a new request is started. onFriendChanged turns this
 * loop on and registers listeners, and shutdown clears keepPolling so the loop stops once the
 * running requests return.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.interfaces.FriendshipServerInterface;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.FriendshipInfo;
import ch.jaldania.common.models.user.IssuedInviteCode;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class FriendshipServerConnector extends AbstractServerConnector implements FriendshipServerInterface {
    /**
     * With the multiply-then-divide order, a maximum of 30 seconds becomes 330 seconds, then 33
     * seconds, so sub-second precision is kept before the division.
     */
    private static final Duration WHEN_CHANGED_TIMEOUT_DURATION =
            Constants.MAX_CONNECTION_DURATION
                    .multipliedBy(11)
                    .dividedBy(10); // add 10% tolerance

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Holds the last known list and its ETag per token; listFriendshipsNow is handed in as the
     * direct server fetch, while the polls below push new lists in through valueChanged.
     */
    private final WhenChanged<ServerAuthenticationToken, List<FriendshipInfo>> cachedFriendships = new WhenChanged<>(this::listFriendshipsNow);
    /**
     * Running polls keyed by token. Because entries are only added through computeIfAbsent,
     * callers racing on one token share a single poll, and the completion handler removes the
     * entry so a new one can be created.
     */
    private final ConcurrentHashMap<ServerAuthenticationToken, CompletionStage<List<FriendshipInfo>>> runningFriendshipServerPollings = new ConcurrentHashMap<>();
    /**
     * Tokens whose poll is restarted after each completion. A token that only reaches
     * listFriendshipsWithETag gets one poll but no restart, unless onFriendChanged has added it
     * here.
     */
    private final ConcurrentHashMap.KeySetView<ServerAuthenticationToken, ?> keepPolling = ConcurrentHashMap.newKeySet();
    /**
     * Runs both the blocking poll requests and their completion handlers, so neither blocks the
     * caller of startPollingIfNotAlready.
     */
    private final ExecutorService executorService;

    @Inject
    public FriendshipServerConnector(ConnectionInfo connectionInfo, ShutdownService shutdownService) {
        // Uses a fresh default HttpClient; the package-private constructor lets tests supply
        // another factory.
        this(connectionInfo, HttpClient::newHttpClient, shutdownService);
    }

    /* package */ FriendshipServerConnector(ConnectionInfo connectionInfo, Supplier<HttpClient> httpClientFactory, ShutdownService shutdownService) {
        super(connectionInfo, httpClientFactory);
        executorService = ThreadPoolHelper.newVirtualThreadExecutor("friendship-server-connector");
        // Clearing the set stops further restarts; polls already running still finish and update
        // the cache once.
        shutdownService.onShutdown(keepPolling::clear);
    }

    @Override
    public Optional<User> findFriend(String mail, String authenticationToken) {
        // Each of these old-signature methods throws at once; the variant with a number suffix is
        // the one that reaches the server.
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<UserInfo> findFriend2(String mail, String authenticationToken) {
        return apiCallOptional(UserInfo.class, mail, authenticationToken);
    }

    @Override
    public Optional<User> getFriend(long id, String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public Optional<FriendInfo> getFriend2(long id, String authenticationToken) {
        return apiCallOptional(FriendInfo.class, id, authenticationToken);
    }

    @Override
    public Friendship addFriend(User user, String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public FriendshipInfo addFriend2(long friendId, String authenticationToken) {
        return apiCall(FriendshipInfo.class, friendId, authenticationToken);
    }

    @Override
    public WhenChanged.Entry<List<FriendshipInfo>> listFriendshipsWithETag(ServerAuthenticationToken serverAuthenticationToken) {
        // The poll is started before reading, so that later calls for this token can receive
        // updates.
        startPollingIfNotAlready(serverAuthenticationToken);

        return cachedFriendships.getCurrentValue(serverAuthenticationToken);
    }

    public List<FriendshipInfo> listFriendships(ServerAuthenticationToken serverAuthenticationToken) {
        return listFriendshipsWithETag(serverAuthenticationToken).getValue();
    }

    public Optional<List<FriendshipInfo>> listFriendshipsIfKnown(ServerAuthenticationToken serverAuthenticationToken) {
        // Unlike listFriendships, this starts no poll and returns empty when the cache holds
        // nothing yet for the token.
        return cachedFriendships.getCurrentValueIfPresent(serverAuthenticationToken).map(WhenChanged.Entry::getValue);
    }

    /**
     * @return The current list of friendships, from the server (not from the cache).
     */
    @VisibleForTesting
    List<FriendshipInfo> listFriendshipsNow(ServerAuthenticationToken serverAuthenticationToken) {
        // List.of copies the array into an unmodifiable list and throws NullPointerException on a
        // null element.
        return List.of(list2(serverAuthenticationToken.get()));
    }

    @Override
    public Friendship[] list(String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Deprecated
    public FriendshipInfo[] list2(String authenticationToken) {
        // A plain request with the default timeout, unlike listWhenChanged2.
        return apiCall(FriendshipInfo[].class, authenticationToken);
    }

    public WhenChanged.Entry<List<FriendshipInfo>> listFriendshipsWhenChangedWithETag(
            Optional<String> knownEtag,
            ServerAuthenticationToken serverAuthenticationToken) {

        startPollingIfNotAlready(serverAuthenticationToken);

        // join blocks the caller until the stage completes, up to the limit given by
        // MAX_CONNECTION_DURATION as passed here, and rethrows a failure as CompletionException.
        return cachedFriendships.getValueIfChanged(
                serverAuthenticationToken,
                knownEtag,
                this::handleListFriendshipsException,
                Constants.MAX_CONNECTION_DURATION)
                .join();
    }

    private void handleListFriendshipsException(Throwable exception) {
        // Checks the cause rather than the exception itself, so a ConnectException wrapped one
        // level deep is logged as a short warning, while every other failure is logged with its
        // stack trace.
        if (exception.getCause() instanceof ConnectException) {
            logger.warn("Connection to server failed, will try again: " + exception.getCause().getMessage());
        } else {
            logger.error("Could not list friendships when it changes", exception);
        }
    }

    @SuppressWarnings("java:S2142")
    private void startPollingIfNotAlready(ServerAuthenticationToken serverAuthenticationToken) {
        // The lambda's own parameter is unused; it captures the outer token, which equals the key.
        runningFriendshipServerPollings.computeIfAbsent(serverAuthenticationToken, token -> {
            CompletionStage<List<FriendshipInfo>> listFriendshipsPolling = CrowCompletableFuture.supplyOn(
                    executorService,
                    () -> listFriendshipsWhenChangedBlocking(serverAuthenticationToken));
            // Async, so that a poll that fails at once is not handled inside this computeIfAbsent,
            // where removing its entry would fail and leave it there for good.
            listFriendshipsPolling.whenCompleteAsync((@Nullable List<FriendshipInfo> friendships, @Nullable Throwable exception) -> {
                // Removed first, so that the restart below finds no entry and computeIfAbsent
                // creates a new poll.
                runningFriendshipServerPollings.remove(serverAuthenticationToken);

                // On failure the cache keeps its previous value. The poll is still restarted
                // below, after a pause, so that a server that is down is not called in a busy loop.
                if (exception != null) {
                    logger.error("Could not list friendships when it changes", exception);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) { /*Ignore.*/ }
                } else {
                    // A poll that completed without an exception is expected to carry a list; a
                    // null here throws instead of caching null.
                    cachedFriendships.valueChanged(serverAuthenticationToken, Objects.requireNonNull(friendships));
                }

                // Without this check the loop ends after one round, and the next call to a list
                // method starts a new single poll.
                if (keepPolling.contains(serverAuthenticationToken)) {
                    startPollingIfNotAlready(serverAuthenticationToken);
                }
            }, executorService);
            // This stage stays the map value until its completion handler removes it.
            return listFriendshipsPolling;
        });
    }

    public void onFriendChanged(ServerAuthenticationToken serverAuthenticationToken, Runnable onChange) {
        // Added before the poll starts, so that even a poll finishing at once sees the token and
        // restarts.
        keepPolling.add(serverAuthenticationToken);
        startPollingIfNotAlready(serverAuthenticationToken);
        // The polls feed this cache, so onChange is tied to updates for this token only.
        cachedFriendships.onChange(serverAuthenticationToken, onChange);
    }

    private List<FriendshipInfo> listFriendshipsWhenChangedBlocking(ServerAuthenticationToken serverAuthenticationToken) {
        return List.of(listWhenChanged2(serverAuthenticationToken.get()));
    }

    @Override
    public Friendship[] listWhenChanged(String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Deprecated
    public FriendshipInfo[] listWhenChanged2(String authenticationToken) {
        // The longer WHEN_CHANGED_TIMEOUT_DURATION lets the request outlast
        // MAX_CONNECTION_DURATION by the added tolerance.
        return apiCall(FriendshipInfo[].class, WHEN_CHANGED_TIMEOUT_DURATION, authenticationToken);
    }

    @Override
    public void setStorageLimit(User friend, long newLimitBytes, String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    public void setStorageLimit2(long friendId, long newLimitBytes, String authenticationToken) {
        // Void.class with apiCallOptional means the result is dropped; only a thrown exception
        // reports a failure.
        apiCallOptional(Void.class, friendId, newLimitBytes, authenticationToken);
    }

    @Override
    public void deleteFriend(User user, String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    public void deleteFriend2(long friendId, String authenticationToken) {
        apiCallOptional(Void.class, friendId, authenticationToken);
    }

    @Override
    public OptionalString getLetterboxPostUrl(long friendId, String authenticationToken) {
        throw new IllegalStateException("Wrong version of method called");
    }

    @Override
    public Optional<String> getLetterboxPostUrl2(long friendId, String authenticationToken) {
        return apiCallOptional(String.class, friendId, authenticationToken);
    }

    @Override
    public String[] getLetterboxFetchUrls(String authenticationToken) {
        return apiCall(String[].class, authenticationToken);
    }

    @Override
    public String[] getLetterboxFetchUrlsWhenChanged(
            String[] knownLetterboxFetchUrls,
            String authenticationToken) {
        // Sends the URLs the caller already has, together with the longer timeout used by the
        // friendship-list poll.
        return apiCall(String[].class, WHEN_CHANGED_TIMEOUT_DURATION, knownLetterboxFetchUrls, authenticationToken);
    }

    @Override
    public void inviteFriend(String inviteeMail, String authenticationToken) {
        apiCallOptional(Void.class, inviteeMail, authenticationToken);
    }

    @Override
    public IssuedInviteCode createInviteCode(String authenticationToken) {
        return apiCall(IssuedInviteCode.class, authenticationToken);
    }

    @Override
    public Optional<IssuedInviteCode> getInviteCode(String authenticationToken) {
        // Unlike createInviteCode, this returns the existing code if there is one and an empty
        // Optional otherwise.
        return apiCallOptional(IssuedInviteCode.class, authenticationToken);
    }

    @Override
    public Optional<FriendshipInfo> redeemInviteCode(String inviteCode, String authenticationToken) {
        return apiCallOptional(FriendshipInfo.class, inviteCode, authenticationToken);
    }
}
