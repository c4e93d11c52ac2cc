package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * The password of the logged-in user, given again before a destructive action (a JSON string).
 */
public record ReAuthenticationData(@JsonProperty("password") @NotNull char[] password) {
}
