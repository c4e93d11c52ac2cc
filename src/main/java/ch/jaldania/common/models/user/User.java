package ch.jaldania.common.models.user;

/**
 * The server's old user model, superseded by {@link UserInfo} and {@link FriendInfo}.
 */
public record User(long id, String mail) {
    public UserInfo toUserInfo() {
        return new UserInfo(id, mail);
    }
}
