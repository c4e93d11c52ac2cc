/*
 * Serializable description of one friend: id and mail from a FriendInfo, plus a type label,
 * connection quality and storage limits in each direction. All fields are final and are set only
 * in the two constructors.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.common.models.user.FriendInfo;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class Friend {

    @JsonProperty
    @NotNull
    private final long id;

    @JsonProperty
    @NotNull
    private final String mail;

    @JsonProperty
    @NotNull
    private final String type;

    @JsonProperty
    @NotNull
    private final ConnectionQuality connectionQuality;

    @JsonProperty
    @NotNull
    private final long storageLimitFromFriend;

    @JsonProperty
    @NotNull
    private final long storageLimitToFriend;

    /**
     * Placeholder friend: id -1, empty mail and type, a disconnected quality built with false, and
     * both limits zero.
     */
    public Friend() {
        this.id = -1;
        this.mail = "";
        this.type = "";
        this.connectionQuality = ConnectionQuality.disconnected(false);
        this.storageLimitFromFriend = 0;
        this.storageLimitToFriend = 0;
    }

    /**
     * Copies only id and mail from the FriendInfo and stores the other arguments as given.
     */
    public Friend(FriendInfo user, @NotNull String type, @NotNull ConnectionQuality connectionQuality, long storageLimitFromFriend, long storageLimitToFriend) {
        this.id = user.id();
        this.mail = user.mail();
        this.type = type;
        this.connectionQuality = connectionQuality;
        this.storageLimitFromFriend = storageLimitFromFriend;
        this.storageLimitToFriend = storageLimitToFriend;
    }

    /**
     * The two storage limits are left out of this text.
     */
    @Override
    public String toString() {
        return "Friend{" +
                "id=" + id +
                ", mail='" + mail + '\'' +
                ", type='" + type + '\'' +
                ", connectionQuality=" + connectionQuality +
                '}';
    }
}
