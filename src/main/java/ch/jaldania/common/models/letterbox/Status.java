package ch.jaldania.common.models.letterbox;

/**
 * What a letterbox tells of its owner: whether the owner's daemon is online.
 */
public record Status(boolean isOnline) {
}
