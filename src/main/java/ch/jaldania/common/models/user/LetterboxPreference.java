package ch.jaldania.common.models.user;

/**
 * Whether a user wants friends to leave messages in the server's letterbox while the user's daemon is
 * unreachable.
 */
public record LetterboxPreference(boolean useLetterbox) {
}
