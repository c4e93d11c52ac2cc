/*
 * Unit tests of UpdateDownloader. One test sets os.name and os.arch to pick a link from a fixed
 * set of four and restores both properties afterwards. The other serves manifests from an
 * in-process HTTP server. It checks that a missing signature or an artifact that cannot be written
 * leaves no signature, manifest or artifact behind.
 */
package ch.jaldania.client.services.application.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.updater.OsDownloadLinks;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateDownloaderTest {
    /**
     * Each link is just its platform's name, so the returned string shows which one was chosen.
     */
    private static final OsDownloadLinks links = new OsDownloadLinks("linux", "mac", "macAarch64", "windows");

    @Test
    void choosesTheDownloadLinkOfThePlatformAndArchitecture() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        // Only the link choice is exercised, so the other two arguments are null.
        var downloader = new UpdateDownloader("http://localhost/manifest", null, null);
        try {
            assertEquals("linux", urlFor(downloader, "Linux", "aarch64"));
            assertEquals("mac", urlFor(downloader, "Mac OS X", "x86_64"));
            assertEquals("macAarch64", urlFor(downloader, "Mac OS X", "aarch64"));
            assertEquals("windows", urlFor(downloader, "Windows 11", "amd64"));
            // An unsupported OS throws instead of falling back to any link.
            assertThrows(IllegalStateException.class, () -> urlFor(downloader, "FreeBSD", "amd64"));
        } finally {
            // Restores the real values so that later tests in the same JVM see the actual
            // platform.
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }
    }

    private static String urlFor(UpdateDownloader downloader, String osName, String osArch) {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
        return downloader.getUrlForCurrentOs(links);
    }

    @Test
    void anErrorAnswerOrAFailedWriteLeavesNoUpdateReady(@TempDir Path temp) throws IOException {
        Path served = Files.createDirectory(temp.resolve("served"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Maps the request path to a file in served; anything not there gets 404 with a short
            // body.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : "not found".getBytes();
            exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Files.writeString(served.resolve("update.jar"), "the new version");
        Files.writeString(served.resolve("update.jar.sig"), "its signature");
        // missing.sig.json links a signature that is not served, and update.jar.sig.json links the
        // one that is.
        for (String signature : new String[]{"missing.sig", "update.jar.sig"}) {
            Files.writeString(served.resolve(signature + ".json"), "{'version':'99.0','updater':{'linux':'%supdate.jar'},'updaterSignatures':{'linux':'%s%s'}}"
                    .formatted(url, url, signature).replace('\'', '"'));
        }
        // Set before JaldaNiaPaths is created; the assertions below look for the update files
        // through that object.
        System.setProperty("jaldania.folder", temp.resolve("data").toString());
        var paths = new JaldaNiaPaths();
        try {
            // The signature download gets 404, so neither the signature nor the manifest may
            // remain; the artifact does remain, since the next line deletes it.
            new UpdateDownloader(url + "missing.sig.json", paths, null).checkForUpdate();
            assertFalse(Files.exists(paths.getUpdateArtifactSignature()));
            assertFalse(Files.exists(paths.getUpdateManifest()));

            Files.delete(paths.getUpdateArtifact());
            // A directory where the jar is to be written makes the write fail, even though the
            // signature is served.
            Files.createDirectory(paths.getUpdateArtifact());
            new UpdateDownloader(url + "update.jar.sig.json", paths, null).checkForUpdate();
            // After the failed write, neither the artifact path nor the manifest exists.
            assertFalse(Files.exists(paths.getUpdateArtifact()));
            assertFalse(Files.exists(paths.getUpdateManifest()));
        } finally {
            server.stop(0);
        }
    }
}
