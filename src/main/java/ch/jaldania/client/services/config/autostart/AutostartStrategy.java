package ch.jaldania.client.services.config.autostart;

/**
 * Starts the daemon with the user's desktop session, the way the platform does it.
 */
public interface AutostartStrategy {
    void add() throws FailedToAddAutostart;

    void remove();

    boolean isImplementedOnPlatform();
}
