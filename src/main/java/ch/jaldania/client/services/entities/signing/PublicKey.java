/*
 * Pairs a friend with the id of a signing strategy and the raw key bytes that strategy turns back
 * into a key. Jackson builds it through the annotated constructor from the properties friend,
 * signingStrategyId and rawPublicKey.
 */
package ch.jaldania.client.services.entities.signing;

import ch.jaldania.common.models.user.UserInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A friend's public key, encoded as its signing strategy builds it back.
 */
public class PublicKey {

    private final UserInfo friend;
    private final byte signingStrategyId;
    /**
     * Kept as given and returned as the same array by getRawPublicKey.
     */
    private final byte[] rawPublicKey;

    @JsonCreator
    public PublicKey(@JsonProperty("friend") UserInfo friend, @JsonProperty("signingStrategyId") byte signingStrategyId,
                     @JsonProperty("rawPublicKey") byte[] rawPublicKey) {
        this.friend = friend;
        this.signingStrategyId = signingStrategyId;
        this.rawPublicKey = rawPublicKey;
    }

    public UserInfo getFriend() {
        return friend;
    }

    public byte getSigningStrategyId() {
        return signingStrategyId;
    }

    public byte[] getRawPublicKey() {
        return rawPublicKey;
    }

    @Override
    public String toString() {
        // Leaves the key bytes out of the text.
        return "PublicKey{" +
                "friend=" + friend +
                ", signingStrategyId=" + signingStrategyId +
                '}';
    }
}
