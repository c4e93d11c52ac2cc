package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginIT {
    /**
     * The body for both creating and logging in; the second test swaps in a wrong password with
     * replace.
     */
    private static final String account = "{\"mail\":\"a@example.org\",\"password\":\"pw1\"}";
    @TempDir
    static Path temp;
    static StandInServer server;
    static Daemon first;
    static HttpResponse<String> created;

    @BeforeAll
    static void createAccount() throws Exception {
        server = new StandInServer(temp.resolve("server.log"));
        first = new Daemon(Files.createDirectory(temp.resolve("first")), server.url());
        created = first.send("POST", "http://localhost:" + first.port + "/api/account", null, account);
    }

    @AfterAll
    static void stop() throws Exception {
        first.close();
        server.close();
    }

    /**
     * Keeps only the name=value part of the first Set-Cookie header, dropping the attributes after
     * the first semicolon, the way a browser sends it back; throws if the header is missing.
     */
    static String browserCookie(HttpResponse<String> response) {
        return response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @Test
    void createsAnAccountAndStaysLoggedInAcrossARestart() throws Exception {
        assertEquals(200, created.statusCode());

        var friends = first.get("/api/friends", browserCookie(created));
        assertEquals(200, friends.statusCode());
        assertEquals("[]", friends.body());

        // After the restart, the daemon's own GUI cookie must be accepted again, polled for up to
        // 30 s while the daemon starts.
        first.restart();
        long deadline = System.currentTimeMillis() + 30_000;
        while (first.get("/api/friends", first.guiCookie()).statusCode() != 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(200, first.get("/api/friends", first.guiCookie()).statusCode());
    }

    @Test
    void anotherDaemonLogsInWithThePasswordOnlyAndLoadsTheCipheringDataFromTheServer() throws Exception {
        Path folder = Files.createDirectory(temp.resolve("second"));
        try (Daemon second = new Daemon(folder, server.url())) {
            String login = "http://localhost:" + second.port + "/api/login";

            assertEquals(401, second.send("POST", login, null, account.replace("pw1", "wrong")).statusCode());
            // Before any login, the second daemon answers with this plain text body.
            assertEquals("Nobody is logged in", second.get("/api/friends", second.guiCookie()).body());

            assertEquals(200, second.send("POST", login, null, account).statusCode());
            String file = "ciphering-data-a@example.org.bin";
            // The ciphering data file, named after the mail, must arrive byte for byte equal to
            // the first daemon's, even though the second folder started empty.
            assertArrayEquals(Files.readAllBytes(first.folder.resolve(file)), Files.readAllBytes(folder.resolve(file)));
        }
    }
}
