/*
 * Declares the server's friendship calls in several generations side by side: older ones use User,
 * Friendship, arrays and OptionalString with a raw token string, while numbered successors work
 * with FriendInfo, FriendshipInfo and Optional.
 */
package ch.jaldania.common.interfaces;

import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.FriendshipInfo;
import ch.jaldania.common.models.user.IssuedInviteCode;
import ch.jaldania.common.models.user.User;

import java.util.List;
import java.util.Optional;

/**
 * The JaldaNia server's friendship calls, old versions included.
 */
public interface FriendshipServerInterface {

    Optional<User> findFriend(String mail, String authenticationToken);

    Optional<User> getFriend(long id, String authenticationToken);

    /**
     * Successor of getFriend that answers with FriendInfo, which also carries the friend's
     * addresses and public key.
     */
    Optional<FriendInfo> getFriend2(long id, String authenticationToken);

    Friendship addFriend(User user, String authenticationToken);

    /**
     * Takes only the friend's id instead of a User and answers with the newer FriendshipInfo.
     */
    FriendshipInfo addFriend2(long friendId, String authenticationToken);

    /**
     * The one call here that takes a ServerAuthenticationToken instead of a token string.
     */
    WhenChanged.Entry<List<FriendshipInfo>> listFriendshipsWithETag(ServerAuthenticationToken serverAuthenticationToken);

    Friendship[] list(String authenticationToken);

    Friendship[] listWhenChanged(String authenticationToken);

    void setStorageLimit(User friend, long newLimitBytes, String authenticationToken);

    void deleteFriend(User user, String authenticationToken);

    OptionalString getLetterboxPostUrl(long friendId, String authenticationToken);

    /**
     * Same call as the one above, answering with Optional instead of OptionalString.
     */
    Optional<String> getLetterboxPostUrl2(long friendId, String authenticationToken);

    String[] getLetterboxFetchUrls(String authenticationToken);

    /**
     * Takes the fetch URLs the caller already knows along with its token.
     */
    String[] getLetterboxFetchUrlsWhenChanged(String[] knownLetterboxFetchUrls, String authenticationToken);

    void inviteFriend(String inviteeMail, String authenticationToken);

    IssuedInviteCode createInviteCode(String authenticationToken);

    Optional<IssuedInviteCode> getInviteCode(String authenticationToken);

    Optional<FriendshipInfo> redeemInviteCode(String inviteCode, String authenticationToken);
}
