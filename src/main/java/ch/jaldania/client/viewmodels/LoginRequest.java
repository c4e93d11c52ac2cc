/*
 * Holds a login's mail and password from JSON. The password is a char array, not a String.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record LoginRequest(@JsonProperty("mail") @NotNull String mail, @JsonProperty("password") @NotNull char[] password) {
}
