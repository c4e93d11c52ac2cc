package ch.jaldania.client.services.state.login;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The value of the crow-browser-auth cookie that the login sets; valid as long as this login lasts.
 */
public class BrowserAuthenticationToken {
    private final String cookieValue;

    public BrowserAuthenticationToken() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        cookieValue = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    public String getCookieValue() {
        return cookieValue;
    }

    public boolean isCookieValid(String candidate) {
        return MessageDigest.isEqual(candidate.getBytes(StandardCharsets.UTF_8), cookieValue.getBytes(StandardCharsets.UTF_8));
    }
}
