package ch.jaldania.client.viewmodels.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * The user's config without its secrets.
 */
public record UserConfigSecurePart(@JsonProperty("mail") @NotNull String mail) {
}
