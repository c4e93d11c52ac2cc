/*
 * Contract for a way of connecting to friends: started with a friend list, then closed.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.common.models.user.FriendInfo;

import java.util.List;

public interface ConnectingStrategy {
    void init(List<FriendInfo> friends);

    void close();
}
