package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Which ways to a friend are open right now: we push to the friend's daemon, we poll it, it polls us,
 * or we post to its letterbox on the server. friendOnline: one of them is open.
 */
public record ConnectionQuality(@JsonProperty("pushToClient") boolean pushToClient,
                                @JsonProperty("pollFromClient") boolean pollFromClient,
                                @JsonProperty("polledByClient") boolean polledByClient,
                                @JsonProperty("pushToServer") boolean pushToServer,
                                @JsonProperty("friendOnline") boolean friendOnline) {

    public static ConnectionQuality disconnected(boolean friendOnline) {
        return new ConnectionQuality(false, false, false, false, friendOnline);
    }
}
