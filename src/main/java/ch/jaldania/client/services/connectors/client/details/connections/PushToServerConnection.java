package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.UserInfo;

import java.net.http.HttpClient;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * Posts messages to the friend's letterbox on the server, from which the friend fetches them.
 */
public class PushToServerConnection implements Connection {

    private final HttpClient httpClient;
    private final UserInfo friend;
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
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public String toString() {
        return "PushToServerConnection{friend=" + friend + ", letterboxPostUrl=" + letterboxPostUrl + ", open=" + open + '}';
    }
}
