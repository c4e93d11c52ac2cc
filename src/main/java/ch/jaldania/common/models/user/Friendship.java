package ch.jaldania.common.models.user;

/**
 * The server's old friendship model, superseded by {@link FriendshipInfo}.
 */
public record Friendship(User from, User to, long storageLimit) {
}
