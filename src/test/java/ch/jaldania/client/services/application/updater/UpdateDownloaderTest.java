package ch.jaldania.client.services.application.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.jaldania.common.models.updater.OsDownloadLinks;

import org.junit.jupiter.api.Test;

class UpdateDownloaderTest {
    private static final OsDownloadLinks links = new OsDownloadLinks("linux", "mac", "macAarch64", "windows");

    @Test
    void choosesTheDownloadLinkOfThePlatformAndArchitecture() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        var downloader = new UpdateDownloader("http://localhost/manifest", null, null);
        try {
            assertEquals("linux", urlFor(downloader, "Linux", "aarch64"));
            assertEquals("mac", urlFor(downloader, "Mac OS X", "x86_64"));
            assertEquals("macAarch64", urlFor(downloader, "Mac OS X", "aarch64"));
            assertEquals("windows", urlFor(downloader, "Windows 11", "amd64"));
            assertThrows(IllegalStateException.class, () -> urlFor(downloader, "FreeBSD", "amd64"));
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }
    }

    private static String urlFor(UpdateDownloader downloader, String osName, String osArch) {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
        return downloader.getUrlForCurrentOs(links);
    }
}
