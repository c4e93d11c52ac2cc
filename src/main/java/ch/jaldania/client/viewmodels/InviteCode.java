/*
 * Invite code whose expiry is shown in the machine's local time.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.common.models.user.IssuedInviteCode;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZoneId;

public record InviteCode(@NotNull String code, @NotNull LocalDateTime expires) {

    /**
     * Moves the expiry to the system default zone before dropping the zone, so 12:00 UTC shows as
     * 13:00 at +01:00.
     */
    public InviteCode(IssuedInviteCode inviteCode) {
        this(inviteCode.code(), inviteCode.expires().withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime());
    }
}
