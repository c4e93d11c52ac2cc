package ch.jaldania.common.models.user;

/**
 * One direction of a friendship: {@code from} offers {@code to} up to storageLimit bytes.
 */
public record FriendLinkInfo(FriendInfo from, FriendInfo to, long storageLimit) {
}
