/*
 * Checks a friend's storage quota before a store proceeds. It looks up the friend link through
 * FriendService and throws StorageLimitReachedException once usage reaches the link's limit. The
 * nested Factory builds the handler from the pre-required FriendService.
 */
package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.FriendLinkInfo;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Optional;
import java.util.Set;

public class PreAddMessageHandler {

    private final FriendService friendService;

    public PreAddMessageHandler(FriendService friendService) {
        this.friendService = friendService;
    }

    public void assertStorageLimitNotExceeded(UserInfo friend, long currentStorageUsed) throws StoreResponse.StorageLimitReachedException {
        Optional<FriendLinkInfo> friendLink = this.friendService.findFriendLink(friend.id());
        // orElseThrow throws NoSuchElementException when no friend link exists. The limit counts
        // as reached at equality, so a limit of 1000 with 1000 used already throws.
        if (friendLink.orElseThrow().storageLimit() <= currentStorageUsed) throw new StoreResponse.StorageLimitReachedException();
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<PreAddMessageHandler> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(FriendService.class);
        }

        @Override
        public PreAddMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new PreAddMessageHandler(preRequiredTypes.getRequiredType(FriendService.class));
        }
    }
}
