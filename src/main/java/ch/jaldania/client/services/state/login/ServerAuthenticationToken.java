package ch.jaldania.client.services.state.login;

/**
 * The token the JaldaNia server gave at login; every server call of this login passes it.
 */
public record ServerAuthenticationToken(String token) {

    public String get() {
        return token;
    }

    @Override
    public String toString() {
        return "ServerAuthenticationToken{...}";
    }
}
