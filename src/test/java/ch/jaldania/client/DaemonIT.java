/*
 * Starts one daemon with no settings and no account and checks who may reach which endpoint. Ping
 * needs no login. The GUI API needs the cookie from the daemon's info file, is refused from a
 * non-loopback address, and refuses GUI requests with a foreign Host header.
 */
package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaemonIT {
    @TempDir
    static Path temp;
    static Daemon daemon;

    @BeforeAll
    static void start() throws Exception {
        daemon = new Daemon(Files.createDirectory(temp.resolve("daemon")));
    }

    @AfterAll
    static void stop() throws Exception {
        daemon.close();
    }

    @Test
    void answersPingWithoutLogin() throws Exception {
        var response = daemon.get("/client-client/ping", null);
        assertEquals(200, response.statusCode());
        assertEquals("ok", response.body());
    }

    @Test
    void guiApiNeedsTheCookieFromTheInfoFile() throws Exception {
        assertEquals(401, daemon.get("/api/backups", null).statusCode());
        assertEquals(401, daemon.get("/api/backups", "crow-gui-auth=guessed").statusCode());

        var response = daemon.get("/api/backups", daemon.guiCookie());
        // With the right cookie the answer is still 401 because nobody is logged in. The different
        // body shows the cookie itself was accepted.
        assertEquals(401, response.statusCode());
        assertEquals("Nobody is logged in", response.body());
    }

    @Test
    void refusesTheGuiApiFromAnotherAddress() throws Exception {
        // The machine's first non-loopback IPv4 address; the test is skipped if there is none.
        Optional<InetAddress> ownAddress = NetworkInterface.networkInterfaces()
                .flatMap(NetworkInterface::inetAddresses)
                .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress())
                .findFirst();
        assumeTrue(ownAddress.isPresent(), "no non-loopback address on this machine");
        String base = "http://" + ownAddress.get().getHostAddress() + ":" + daemon.port;

        // The same valid cookie is refused from that address, while ping still answers there.
        assertEquals(401, daemon.send("GET", base + "/api/backups", daemon.guiCookie(), null).statusCode());
        assertEquals(200, daemon.send("GET", base + "/client-client/ping", null, null).statusCode());
    }

    @Test
    void refusesTheLocalGuiEndpointsUnderAForeignHostName() throws Exception {
        // A raw socket is used because java.net.http does not let a request set its own Host
        // header.
        try (Socket socket = new Socket("localhost", daemon.port)) {
            socket.getOutputStream().write(("POST /api/login HTTP/1.1\r\nHost: evil.example\r\nContent-Type: application/json\r\n"
                                            + "Content-Length: 2\r\nConnection: close\r\n\r\n{}").getBytes());
            // Only the status line is read.
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertEquals("HTTP/1.1 403 Forbidden", statusLine);
        }
    }
}
