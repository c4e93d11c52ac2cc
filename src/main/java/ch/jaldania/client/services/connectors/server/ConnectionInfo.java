package ch.jaldania.client.services.connectors.server;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Where the JaldaNia server is: the setting jaldania.server.url.
 */
@ApplicationScoped
public class ConnectionInfo {
    static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    private final String serverUrl;

    public ConnectionInfo() {
        String serverUrl = System.getProperty("jaldania.server.url", DEFAULT_SERVER_URL);
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    /**
     * @return the base URL, without a trailing slash
     */
    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{serverUrl='" + serverUrl + "'}";
    }
}
