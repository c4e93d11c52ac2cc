package ch.jaldania.common.models.user;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A user as the server tells of a friend: where the friend's daemon was last reachable and the friend's
 * public key.
 *
 * @param addresses base URLs of the friend's daemon, e.g. {@code http://127.0.0.1:58325}
 * @param addressesUpdatedTime when the friend last reported its addresses; null if never
 * @param publicKey raw public key; null if the friend has not stored one yet
 * @param signingStrategy id of the signing strategy of the public key; null together with the key
 */
public record FriendInfo(long id,
                         String mail,
                         List<String> addresses,
                         @Nullable ZonedDateTime addressesUpdatedTime,
                         byte @Nullable [] publicKey,
                         @Nullable Byte signingStrategy) {

    public UserInfo toUserInfo() {
        return new UserInfo(id, mail);
    }

    // By content, also of the key: the friendship list's eTag is its hashCode, so an unchanged list must
    // give the same one.
    @Override
    public boolean equals(Object o) {
        return o instanceof FriendInfo other && id == other.id && Objects.equals(mail, other.mail)
                && Objects.equals(addresses, other.addresses) && Objects.equals(addressesUpdatedTime, other.addressesUpdatedTime)
                && Arrays.equals(publicKey, other.publicKey) && Objects.equals(signingStrategy, other.signingStrategy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mail, addresses, addressesUpdatedTime, Arrays.hashCode(publicKey), signingStrategy);
    }
}
