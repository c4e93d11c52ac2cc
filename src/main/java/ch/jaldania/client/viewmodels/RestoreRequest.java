package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * The absolute path to restore to.
 */
public record RestoreRequest(@JsonProperty("target") @NotNull String target) {
}
