/*
 * Checked exception for a failed download; its message names the URL and the cause.
 */
package ch.jaldania.client.services.application.updater;

public class DownloadFailedException extends Exception {
    public DownloadFailedException(String url, Throwable cause) {
        super("Failed to download " + url + ": " + cause, cause);
    }
}
