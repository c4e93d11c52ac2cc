package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.common.models.user.UserInfo;

/**
 * Pushes messages to the friend's daemon at an address where the friend answered a ping.
 */
public class PushToClientConnection implements Connection {

    private final UserInfo friend;
    private final String address;
    private volatile boolean open = true;

    public PushToClientConnection(UserInfo friend, String address) {
        this.friend = friend;
        this.address = address;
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
