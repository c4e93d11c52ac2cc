package ch.jaldania.client.routes;

/**
 * Paths of a friend's daemon's client-client API (see ClientClientConnectionController), to append to
 * the friend's base URL.
 */
public final class Routes {
    private Routes() {
    }

    public static String client2clientPing(long recipientId) {
        return "/client-client/" + recipientId + "/ping";
    }

    public static String client2clientPush(long recipientId) {
        return "/client-client/" + recipientId + "/push";
    }

    public static String client2clientPoll(long recipientId, long friendId) {
        return "/client-client/" + recipientId + "/poll/" + friendId;
    }
}
