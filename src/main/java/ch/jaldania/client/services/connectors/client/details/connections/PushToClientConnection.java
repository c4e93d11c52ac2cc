/*
 * Sends each message as a single HTTP POST to one friend's daemon at one fixed address, and counts
 * it as delivered only when the answer is 200 and carries a push receipt that PeerAuthentication
 * accepts for this friend and these exact bytes. The open flag is separate from sending: close
 * only clears it, and send does not read it, so a send that is already under way is not stopped by
 * close.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromClientConnectingStrategy;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Pushes messages to the friend's daemon at an address where the friend answered a ping; the
 * friend's receipt tells that the friend itself took the message.
 */
public class PushToClientConnection implements Connection {

    private final HttpClient httpClient;
    private final PeerAuthentication peerAuthentication;
    private final UserInfo friend;
    private final String address;
    /**
     * Volatile so that a close on one thread is seen by isOpen on another without locking.
     */
    private volatile boolean open = true;

    public PushToClientConnection(HttpClient httpClient, PeerAuthentication peerAuthentication, UserInfo friend, String address) {
        this.httpClient = httpClient;
        this.peerAuthentication = peerAuthentication;
        this.friend = friend;
        this.address = address;
    }

    @Override
    public long getFriendId() {
        return friend.id();
    }

    /**
     * A message the friend refuses (400) throws an IllegalArgumentException: another way would not
     * help.
     */
    @Override
    public void send(byte[] message) throws IOException {
        HttpResponse<Void> response;
        try {
            // The target is the address with Routes.client2clientPush(friend id) appended. The
            // response body is discarded because only the status and the receipt header are read.
            // The timeout bounds how long one push can block the caller.
            response = httpClient.send(HttpRequest.newBuilder(URI.create(address + Routes.client2clientPush(friend.id())))
                    .timeout(Constants.MAX_CONNECTION_DURATION)
                    .header("Content-Type", PollFromClientConnectingStrategy.CROW_BACKUP_CLIENT_CLIENT_MEDIA_TYPE)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(message))
                    .build(), HttpResponse.BodyHandlers.discarding());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before turning the interrupt into an
            // InterruptedIOException. Callers then see an IOException, as for a connection that no
            // longer works.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while pushing to " + friend);
        }
        if (response.statusCode() == 400) {
            // An unchecked exception on purpose: it gets past callers that catch IOException to
            // try another connection, because the same bytes would be refused there as well.
            throw new IllegalArgumentException(friend + " refused the message");
        }
        if (response.statusCode() != HttpStatus.ok.getStatusCode()
                || !peerAuthentication.isValidPushReceipt(friend, message, response.headers().firstValue(PeerAuthentication.PUSH_RECEIPT_HEADER).orElse(null))) {
            throw new IOException("Got no valid receipt from " + friend + " at " + address + " (status " + response.statusCode() + ")");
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
        return "PushToClientConnection{friend=" + friend + ", address=" + address + ", open=" + open + '}';
    }
}
