/*
 * Checked exception from AutostartStrategy.add, carrying a message and, if given, the underlying
 * cause.
 */
package ch.jaldania.client.services.config.autostart;

public class FailedToAddAutostart extends Exception {
    public FailedToAddAutostart(String message) {
        super(message);
    }

    public FailedToAddAutostart(String message, Throwable cause) {
        super(message, cause);
    }
}
