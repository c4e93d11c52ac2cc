/*
 * Integration tests for restoring backed-up data. Setup makes a and b friends, lets b store up to
 * 100000000 bytes for a, backs up a folder tree from a to b, and records in ids the ids of the
 * root's direct children by name. The ordered tests restore single entries and the whole tree to
 * new and occupied targets, check refused requests and count the datablocks b keeps. The last test
 * replaces a's daemon with one on an empty folder, which logs in and recovers its backup list.
 * await polls the conditions that depend on asynchronous daemon work.
 */
package ch.jaldania.client;

import static ch.jaldania.client.FriendsIT.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.FriendsIT.User;
import ch.jaldania.common.services.Constants;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A has backed up a folder with files, a subfolder and a symlink to B, and restores from B.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestoreIT {
    @TempDir
    static Path temp;
    static StandInServer server;
    static User a, b;
    static Path photos;
    /**
     * Id of the backup's root folder, taken from the first execution of the first backup.
     */
    static String root;
    /**
     * Maps each direct child's name, e.g. big.bin or link, to its id; sub/b.txt is not in it.
     */
    static Map<String, String> ids = new HashMap<>();

    @BeforeAll
    static void aHasBackedUpAFolderToB() throws Exception {
        server = new StandInServer(temp.resolve("server.log"));
        a = user("a", Files.createDirectory(temp.resolve("a")), "/api/account");
        b = user("b", Files.createDirectory(temp.resolve("b")), "/api/account");
        // Both sides add each other, so that b can then set a limit for a.
        a.call("PUT", "/api/friends", FriendsIT.add("b@example.org"));
        b.call("PUT", "/api/friends", FriendsIT.add("a@example.org"));
        assertEquals(204, b.call("PUT", "/api/friends/" + a.id() + "/limit/100000000", null).statusCode());

        photos = temp.resolve("home/photos");
        Files.createDirectories(photos.resolve("sub"));
        Files.writeString(photos.resolve("a.txt"), "first file");
        // Seed 1 makes the 700000 bytes the same on every run.
        byte[] big = new byte[700_000];
        new Random(1).nextBytes(big);
        Files.write(photos.resolve("big.bin"), big);
        Files.writeString(photos.resolve("sub/b.txt"), "in the subfolder");
        // The link target is the relative a.txt, so the restored link is checked for that same
        // relative path.
        Files.createSymbolicLink(photos.resolve("link"), Path.of("a.txt"));
        // Creates a backup of photos to b with no exclusions and then starts it.
        var backup = json(a.call("PUT", "/api/backups", "{\"directory\":\"" + photos + "\",\"friend\":" + b.id() + ",\"excludePatterns\":[]}"));
        a.call("POST", "/api/backups/" + backup.get("id").asText() + "/start", null);
        // Waits up to 300 s until the first execution reports a root folder id.
        await(300, () -> !json(a.call("GET", "/api/backups", null)).at("/0/backupExecutions/0/rootFolderId").isMissingNode());
        root = json(a.call("GET", "/api/backups", null)).at("/0/backupExecutions/0/rootFolderId").asText();
        // Only the root's direct children are looked up, each through a GET that returns its name.
        for (JsonNode child : json(a.call("GET", "/api/backups/" + root, null)).get("children")) {
            ids.put(json(a.call("GET", "/api/backups/" + child.asText(), null)).get("name").asText(), child.asText());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        a.daemon().close();
        b.daemon().close();
        server.close();
    }

    /**
     * path is /api/account to create the account or /api/login to sign in to an existing one; both
     * responses give the cookie and the id.
     */
    static User user(String name, Path folder, String path) throws Exception {
        Daemon daemon = new Daemon(folder, server.url());
        var loggedIn = daemon.send("POST", "http://localhost:" + daemon.port + path, null, "{\"mail\":\"" + name + "@example.org\",\"password\":\"pw\"}");
        return new User(daemon, LoginIT.browserCookie(loggedIn), json(loggedIn).get("id").asLong());
    }

    /**
     * Asks a's daemon to restore the entry with that id from what b holds into target, written
     * with toString; returns only the status code.
     */
    int restore(String id, Object target) throws Exception {
        return a.call("POST", "/api/friends/" + b.id() + "/restores/data/" + id, "{\"target\":\"" + target + "\"}").statusCode();
    }

    @Test
    @Order(1)
    void restoresAFileAFolderAndASymlinkAsTheyWere() throws Exception {
        // out holds an empty target folder and, next to it, a folder full with a file that must
        // survive.
        Path out = Files.createDirectories(temp.resolve("out/empty")).getParent();
        Files.writeString(Files.createDirectory(out.resolve("full")).resolve("other.txt"), "stays");

        assertEquals(204, restore(ids.get("big.bin"), out.resolve("big.bin")));
        assertEquals(204, restore(ids.get("link"), out.resolve("link")));
        assertEquals(204, restore(root, out.resolve("empty")));
        assertEquals(204, restore(root, out.resolve("full")));
        // Waits for the first restore into full to finish, so that photos already exists there
        // when the second restore starts.
        await(60, () -> Files.exists(out.resolve("full/photos/sub/b.txt")));
        // With photos already present, this copy goes to a sibling whose name starts with photos-,
        // which is checked below.
        assertEquals(204, restore(root, out.resolve("full")));

        // All checks sit in one await, so failed assertions are retried for up to 60 s until the
        // restores are written.
        await(60, () -> {
            assertArrayEquals(Files.readAllBytes(photos.resolve("big.bin")), Files.readAllBytes(out.resolve("big.bin")));
            assertEquals(Path.of("a.txt"), Files.readSymbolicLink(out.resolve("link")));
            assertSameTree(out.resolve("empty"));
            assertSameTree(out.resolve("full/photos"));
            try (Stream<Path> full = Files.list(out.resolve("full"))) {
                assertSameTree(full.filter(path -> path.getFileName().toString().startsWith("photos-")).findFirst().orElseThrow());
            }
            return true;
        });
        // The file that was already in full stays untouched.
        assertEquals("stays", Files.readString(out.resolve("full/other.txt")));
    }

    @Test
    @Order(2)
    void refusesARelativeTargetAMalformedIdAndAnIdNotInTheCache() throws Exception {
        // A relative target, an id that is no UUID and a random UUID unknown to the cache each
        // give 400, and nothing is created at x.
        assertEquals(400, restore(root, "relative/photos"));
        assertEquals(400, restore("nope", temp.resolve("x")));
        assertEquals(400, restore(UUID.randomUUID().toString(), temp.resolve("x")));
        assertTrue(Files.notExists(temp.resolve("x")));
    }

    @Test
    @Order(3)
    void countsTheDatablocksKeptForAFriend() throws Exception {
        try (Stream<Path> files = Files.walk(b.daemon().folder)) {
            // Counts the files anywhere in b's data folder whose parent folder's name starts with
            // d_; the API must report the same number.
            long datablocks = files.filter(file -> file.getParent().getFileName().toString().startsWith("d_")).count();
            assertTrue(datablocks >= 5);
            assertEquals(String.valueOf(datablocks), b.call("GET", "/api/friends/" + a.id() + "/datablockHashes", null).body());
        }
    }

    @Test
    @Order(4)
    void aDaemonWithAnEmptyDataFolderRestoresTheListOfBackupsAfterLogin() throws Exception {
        // Stops a's first daemon; a new one on the empty a2 folder then logs in with the same
        // account.
        a.daemon().stop();
        // until the stopped daemon's long polls at b and the server have ended: what b hands to them is lost
        // (FriendSync would ask again 3 minutes after login)
        Thread.sleep(Constants.MAX_CONNECTION_DURATION.plusSeconds(2).toMillis());
        a = user("a", Files.createDirectory(temp.resolve("a2")), "/api/login");
        // The root's four children, a.txt, big.bin, link and sub, show that the backup list and
        // its entries came back.
        await(60, () -> json(a.call("GET", "/api/backups/" + root, null)).get("children").size() == 4);
        assertEquals(photos.toString(), json(a.call("GET", "/api/backups", null)).at("/0/backupRoot").asText());

        assertEquals(204, a.call("GET", "/api/friends/" + b.id() + "/restores/cache", null).statusCode());
        // a2.log lies beside the a2 folder; splitting on the phrase yields 3 parts when the phrase
        // occurs twice.
        await(60, () -> Files.readString(temp.resolve("a2.log")).split("Restored the local cache from").length == 3);
    }

    /**
     * Walks the original tree and checks each path under restored: symlinks by their target,
     * regular files by their bytes without following links, and everything else as a directory.
     * The final count of 6 (restored itself, a.txt, big.bin, link, sub and sub/b.txt) ensures that
     * nothing extra came back.
     */
    void assertSameTree(Path restored) throws Exception {
        try (Stream<Path> original = Files.walk(photos)) {
            for (Path path : original.toList()) {
                // For photos itself the relative path is empty, so the root is compared with
                // restored.
                Path copy = restored.resolve(photos.relativize(path).toString());
                if (Files.isSymbolicLink(path)) {
                    assertEquals(Files.readSymbolicLink(path), Files.readSymbolicLink(copy));
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    assertArrayEquals(Files.readAllBytes(path), Files.readAllBytes(copy), copy.toString());
                } else {
                    assertTrue(Files.isDirectory(copy, LinkOption.NOFOLLOW_LINKS), copy.toString());
                }
            }
        }
        try (Stream<Path> copies = Files.walk(restored)) {
            assertEquals(6, copies.count());
        }
    }

    /**
     * Lets await take conditions that throw checked exceptions, which a Supplier cannot.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Any exception or failed assertion counts as not yet. The deadline is checked only after a
     * failed try, so the condition is tried at least once, then every 300 ms until the given
     * seconds pass.
     */
    static void await(int seconds, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception | AssertionError notYet) {
                // not there yet
            }
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(300);
        }
    }
}
