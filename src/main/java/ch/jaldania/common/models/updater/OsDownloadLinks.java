package ch.jaldania.common.models.updater;

/**
 * One download URL per platform.
 */
public record OsDownloadLinks(String linux, String mac, String macAarch64, String windows) {
}
