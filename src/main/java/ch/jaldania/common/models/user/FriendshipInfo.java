package ch.jaldania.common.models.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Optional;

/**
 * A friendship between two users: one link per direction that a user has agreed to.
 */
public record FriendshipInfo(List<FriendLinkInfo> links) {

    /**
     * Confirmed once both users have agreed, i.e. there is a link in each direction.
     */
    @JsonIgnore
    public boolean isConfirmed() {
        return links.stream().anyMatch(link -> links.stream().anyMatch(back -> back.from().id() == link.to().id() && back.to().id() == link.from().id()));
    }

    /**
     * @return the user of this friendship who is not the one with the given id
     */
    public FriendInfo getOtherThan(long userId) {
        FriendLinkInfo link = links.getFirst();
        return link.from().id() == userId ? link.to() : link.from();
    }

    public Optional<FriendLinkInfo> getOutgoingLink(long userId) {
        return links.stream().filter(link -> link.from().id() == userId).findFirst();
    }

    public Optional<FriendLinkInfo> getIncomingLink(long userId) {
        return links.stream().filter(link -> link.to().id() == userId).findFirst();
    }
}
