package ch.jaldania.client.viewmodels.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * What the daemon needs to log the user in again by itself when it starts. The config file holding it is
 * readable by its owner only.
 */
public record UserConfig(@JsonProperty("mail") @NotNull String mail, @JsonProperty("password") @NotNull String password) {

    public UserConfigSecurePart toSecurePart() {
        return new UserConfigSecurePart(mail);
    }

    @Override
    public String toString() {
        return "UserConfig{mail='" + mail + "'}";
    }
}
