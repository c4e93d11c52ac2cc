/*
 * Sends each message as a single HTTP POST to a letterbox URL fixed at construction. A 200 answer
 * counts as delivered, and no receipt from the friend is checked. The friend's online status comes
 * from a supplier that is asked again on every call. close only clears the open flag that isOpen
 * reports, and send does not read that flag.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * Posts messages to the friend's letterbox on the server, from which the friend fetches them.
 */
public class PushToServerConnection implements Connection {

    private final HttpClient httpClient;
    private final UserInfo friend;
    /**
     * Called on every getFriendStatus, so each call gets a fresh stage rather than a cached
     * status.
     */
    private final Supplier<CompletionStage<Status>> friendStatusSupplier;
    private final String letterboxPostUrl;
    private volatile boolean open = true;

    public PushToServerConnection(HttpClient httpClient, UserInfo friend, Supplier<CompletionStage<Status>> friendStatusSupplier, String letterboxPostUrl) {
        this.httpClient = httpClient;
        this.friend = friend;
        this.friendStatusSupplier = friendStatusSupplier;
        this.letterboxPostUrl = letterboxPostUrl;
    }

    /**
     * Asks the letterbox whether the friend is online.
     */
    public CompletionStage<Status> getFriendStatus() {
        return friendStatusSupplier.get();
    }

    @Override
    public long getFriendId() {
        return friend.id();
    }

    /**
     * Returns when the server has put the message in the letterbox.
     */
    @Override
    public void send(byte[] message) throws IOException {
        HttpResponse<Void> response;
        try {
            // No content type is set and the response body is discarded; only the status code is
            // used. The timeout limits how long the post may block.
            response = httpClient.send(HttpRequest.newBuilder(URI.create(letterboxPostUrl))
                    .timeout(Constants.MAX_CONNECTION_DURATION)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(message))
                    .build(), HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and reports the interrupt as an
            // InterruptedIOException, which callers handle like any other failed send.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while posting to the letterbox of " + friend);
        }
        // Any status other than 200 fails the send, including 204 or 400. Unlike the push to a
        // client, a refusal here is an IOException, so the caller may still try another way.
        if (response.statusCode() != HttpStatus.ok.getStatusCode()) {
            throw new IOException("The letterbox of " + friend + " answered status " + response.statusCode());
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public String toString() {
        return "PushToServerConnection{friend=" + friend + ", open=" + open + '}';
    }
}
