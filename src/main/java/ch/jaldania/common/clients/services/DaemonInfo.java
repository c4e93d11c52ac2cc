package ch.jaldania.common.clients.services;

/**
 * What the GUI needs to reach the daemon.
 */
public interface DaemonInfo {

    String getLocalGuiAuthCookie();

    /**
     * The daemon's HTTP port: the system property server.port, by default 58325.
     */
    static int calculatePort() {
        return Integer.parseInt(System.getProperty("server.port", "58325"));
    }
}
