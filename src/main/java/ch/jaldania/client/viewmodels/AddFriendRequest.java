/*
 * Holds the mail address sent as the JSON property email, which must not be null.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record AddFriendRequest(@JsonProperty("email") @NotNull String email) {
}
