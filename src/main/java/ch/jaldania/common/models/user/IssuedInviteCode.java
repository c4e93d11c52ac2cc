package ch.jaldania.common.models.user;

import java.time.ZonedDateTime;

/**
 * An invite code that the server made for a user; whoever redeems it before it expires becomes that
 * user's friend.
 */
public record IssuedInviteCode(String code, ZonedDateTime expires) {
}
