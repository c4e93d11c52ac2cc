/*
 * Runs two daemon child processes against one StandInServer and drives them only through their
 * local HTTP API. The setup makes accounts a and b, has each add the other as a friend, lets b
 * grant a 100 000 000 bytes and builds a folder tree for a to back up. The four tests share static
 * state and run in @Order: test 1 stores the photos backup id in photosBackup and its stored size
 * in firstRunBytes, and tests 2 and 4 rely on both. Test 3 stops and restarts a. The helpers send
 * every request with a's GUI cookie, walk the backup tree node by node through ids, and wait by
 * polling a Condition for up to 90 s.
 */
package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Friends A and B, B granting A storage; A backs up a folder to B.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupIT {
    /**
     * Written into a.txt and big.bin; the first test scans every file under b's folder for it. It
     * is 39 characters long, so big.bin holds 39 × 16 000 = 624 000 bytes.
     */
    private static final String MARKER = "plain text of a, never to be seen at b ";
    /**
     * Static, so JUnit makes one directory for the whole class: both daemon folders, their logs,
     * the server log and the home folders all live in it.
     */
    @TempDir
    static Path temp;
    static StandInServer server;
    static Daemon a;
    static Daemon b;
    static long aId;
    static long bId;
    static Path photos;
    static String photosBackup;
    /**
     * Growth of the bytes b counts for a over the first run; the second test requires its own run
     * to add less than a quarter of this.
     */
    static long firstRunBytes;

    @BeforeAll
    static void friendsAndAFolder() throws Exception {
        server = new StandInServer(temp.resolve("server.log"));
        a = new Daemon(Files.createDirectory(temp.resolve("a")), server.url());
        b = new Daemon(Files.createDirectory(temp.resolve("b")), server.url());
        // The id comes back in the JSON of the creation call. aId is needed in b's limit and
        // usedBytes paths and in the name of a's database, and bId is the friend each backup
        // targets.
        aId = json(call(a, "POST", "/api/account", "{\"mail\":\"a@example.org\",\"password\":\"pw\"}")).get("id").asLong();
        bId = json(call(b, "POST", "/api/account", "{\"mail\":\"b@example.org\",\"password\":\"pw\"}")).get("id").asLong();
        call(a, "PUT", "/api/friends", "{\"email\":\"b@example.org\"}");
        call(b, "PUT", "/api/friends", "{\"email\":\"a@example.org\"}");
        // This 204 is the first assertion that the two friend additions above went through.
        assertEquals(204, call(b, "PUT", "/api/friends/" + aId + "/limit/100000000", null).statusCode());

        photos = Files.createDirectories(temp.resolve("home/photos"));
        Files.writeString(photos.resolve("a.txt"), MARKER + "first version");
        Files.writeString(photos.resolve("big.bin"), MARKER.repeat(16_000));
        Files.writeString(Files.createDirectory(photos.resolve("sub")).resolve("b.txt"), "in the subfolder");
        // A relative symbolic link, so the backup must record the target text rather than a copy
        // of a.txt.
        Files.createSymbolicLink(photos.resolve("link"), Path.of("a.txt"));
        // Matches the *.tmp pattern used when adding the backup, so it must never show up in the
        // backup tree.
        Files.writeString(photos.resolve("skip.tmp"), "excluded");
    }

    @AfterAll
    static void stop() throws Exception {
        a.close();
        b.close();
        server.close();
    }

    @Test
    @Order(1)
    void addsListsRunsAndBrowsesABackup() throws Exception {
        // Friend id 0 is refused with 400.
        assertEquals(400, call(a, "PUT", "/api/backups", addRequest(photos, 0, "*.tmp")).statusCode());
        // addRequest splices the pattern text into the JSON unescaped, so this becomes the array
        // ["*.tmp","[a"]. The body names only "[a", the unclosed bracket.
        var invalid = call(a, "PUT", "/api/backups", addRequest(photos, bId, "*.tmp\",\"[a"));
        assertEquals(400, invalid.statusCode());
        assertEquals("Invalid exclude patterns: [a", invalid.body());
        var added = call(a, "PUT", "/api/backups", addRequest(photos, bId, "*.tmp"));
        assertEquals(201, added.statusCode());
        photosBackup = json(added).get("id").asText();
        var backup = backupView(photosBackup);
        assertEquals("photos", backup.get("displayName").asText());
        assertTrue(backup.hasNonNull("dueTime"));

        // Starting refuses an unknown well-formed id and a malformed one alike with 400, while GET
        // tells the two apart as 404 and 400.
        assertEquals(400, call(a, "POST", "/api/backups/" + UUID.randomUUID() + "/start", null).statusCode());
        assertEquals(400, call(a, "POST", "/api/backups/nope/start", null).statusCode());
        long usedBefore = usedBytes();
        // an unknown ETag answers the current list at once
        var current = followChanges("unknown", list -> true).get();
        // Started before the run with the ETag of the current list, so the long poll is already
        // waiting. It completes once the first listed backup shows one execution; list.get(0)
        // works because photos is the only backup so far.
        var listedAfterRun = followChanges(current.headers().firstValue("ETag").orElseThrow(), list -> list.get(0).get("backupExecutions").size() == 1);
        assertEquals(204, call(a, "POST", "/api/backups/" + photosBackup + "/start", null).statusCode());
        // Fails with a TimeoutException if the run's change is not reported within 45 s.
        listedAfterRun.get(45, TimeUnit.SECONDS);
        var root = awaitRootOfExecution(photosBackup, 1);

        firstRunBytes = usedBytes() - usedBefore;
        // big.bin alone is 624 000 bytes, so b must have stored more than 600 000 bytes for a.
        assertTrue(firstRunBytes > 600_000);
        try (Stream<Path> files = Files.walk(b.folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // ISO-8859-1 maps each byte to one character, so any byte sequence can be searched
                // as text; the file path is the failure message.
                assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MARKER.trim()), file.toString());
            }
        }
        // The backup's own id is also a node id in the tree, typed as its configuration.
        assertEquals("BACKUP_CONFIGURATION", node(photosBackup).get("type").asText());
        var children = children(root);
        // skip.tmp is missing because of *.tmp, and the link is listed as its own node.
        assertEquals(List.of("a.txt", "big.bin", "link", "sub"), children.keySet().stream().sorted().toList());
        assertEquals(Files.size(photos.resolve("a.txt")), children.get("a.txt").get("size").asLong());
        // lastModified is kept in epoch milliseconds and must equal the file system's value.
        assertEquals(Files.getLastModifiedTime(photos.resolve("a.txt")).toMillis(), children.get("a.txt").get("lastModified").asLong());
        assertEquals("a.txt", children.get("link").get("target").asText());
        assertEquals(List.of("b.txt"), List.copyOf(children(children.get("sub")).keySet()));
        assertEquals(404, call(a, "GET", "/api/backups/" + UUID.randomUUID(), null).statusCode());
        assertEquals(400, call(a, "GET", "/api/backups/nope", null).statusCode());
    }

    @Test
    @Order(2)
    void theNextRunSendsWhatChangedAndLeavesOutWhatNewExcludePatternsMatch() throws Exception {
        // The new content and modification time make a.txt a changed file for the next run, and
        // "sub" now also excludes the subfolder.
        Files.writeString(photos.resolve("a.txt"), MARKER + "second version");
        var updated = call(a, "PUT", "/api/backups/" + photosBackup + "/excludePatterns", "{\"excludePatterns\":[\"*.tmp\",\"sub\"]}");
        assertEquals(200, updated.statusCode());
        assertEquals(2, json(updated).get("excludePatterns").size());

        long usedBefore = usedBytes();
        assertEquals(204, call(a, "POST", "/api/backups/" + photosBackup + "/start", null).statusCode());
        var children = children(awaitRootOfExecution(photosBackup, 2));

        assertEquals(List.of("a.txt", "big.bin", "link"), children.keySet().stream().sorted().toList());
        // Only a.txt changed and big.bin did not, so little is sent. For example, if the first run
        // added 640 000 bytes, this run must add fewer than 160 000.
        assertTrue(usedBytes() - usedBefore < firstRunBytes / 4);
    }

    @Test
    @Order(3)
    void aRunFailsWithTheReasonWhenTheLimitIsReachedAndTheSchedulerStartsItLater() throws Exception {
        Path documents = Files.createDirectories(temp.resolve("home/documents"));
        Files.writeString(documents.resolve("letter.txt"), "dear b");
        // A second backup to b. It is still listed after test 4 deletes photos.
        String documentsBackup = json(call(a, "PUT", "/api/backups", addRequest(documents, bId, "*.tmp"))).get("id").asText();
        // A limit of 1 byte makes any upload of this run exceed it.
        assertEquals(204, call(b, "PUT", "/api/friends/" + aId + "/limit/1", null).statusCode());

        assertEquals(204, call(a, "POST", "/api/backups/" + documentsBackup + "/start", null).statusCode());
        String reason = "the storage limit that b@example.org has set for you is reached";
        // The daemon's output goes to a.log next to its folder, so the failure reason shows up in
        // that log.
        await(() -> Files.readString(temp.resolve("a.log")).contains("The backup of " + documents + " to b@example.org failed: " + reason));

        // a must be stopped first, because the running daemon holds its H2 database user-<aId>
        // open.
        a.stop();
        List<String> history = new ArrayList<>();
        try (var connection = DriverManager.getConnection("jdbc:h2:file:" + a.folder.resolve("user-" + aId)); var statement = connection.createStatement()) {
            var titles = statement.executeQuery("SELECT title FROM event_history");
            while (titles.next()) {
                history.add(titles.getString(1));
            }
            // the database stays open otherwise, as the daemon keeps it
            statement.execute("SHUTDOWN");
        }
        // The event history stores the same reason wrapped as "Backup failed (...)".
        assertTrue(history.contains("Backup failed (" + reason + ")"), history.toString());

        assertEquals(204, call(b, "PUT", "/api/friends/" + aId + "/limit/100000000", null).statusCode());
        a.start();
        // No start call follows the restart, so this first execution of documents has to be
        // started by the daemon itself.
        awaitRootOfExecution(documentsBackup, 1);
    }

    @Test
    @Order(4)
    void deletingABackupNeedsThePasswordAndTheFriendDropsWhatNoOtherBackupUses() throws Exception {
        // Deleting needs the account password: a wrong one gets 401.
        assertEquals(401, call(a, "POST", "/api/backups/" + photosBackup + "/delete", "{\"password\":\"wrong\"}").statusCode());
        assertEquals(204, call(a, "POST", "/api/backups/" + photosBackup + "/delete", "{\"password\":\"pw\"}").statusCode());

        assertEquals(1, json(call(a, "GET", "/api/backups", null)).size());
        // b keeps everything it stores for a in this folder, named after both ids.
        Path dataOfA = b.folder.resolve("data-from-" + aId + "-backed-up-at-" + bId);
        // The configuration's folder is m_ plus the first two characters of its id. The block
        // total must fall under 10 000 bytes, so big.bin's 624 000 bytes were dropped.
        await(() -> !Files.exists(dataOfA.resolve("m_" + photosBackup.substring(0, 2)).resolve(photosBackup)) && sizeOfDatablocks(dataOfA) < 10_000);
        // The documents backup still uses blocks, so they are not all removed.
        assertTrue(sizeOfDatablocks(dataOfA) > 0);
    }

    /**
     * Sums the length of every walked path whose parent folder's name begins with d_, i.e. the
     * data blocks.
     */
    private static long sizeOfDatablocks(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.getParent().getFileName().toString().startsWith("d_")).mapToLong(file -> file.toFile().length()).sum();
        }
    }

    /**
     * Built by plain concatenation: the directory and the patterns are placed between quotes
     * without escaping.
     */
    private static String addRequest(Path directory, long friend, String patterns) {
        return "{\"directory\":\"" + directory + "\",\"friend\":" + friend + ",\"excludePatterns\":[\"" + patterns + "\"]}";
    }

    private static long usedBytes() throws Exception {
        // b answers the count as plain text, not JSON.
        return Long.parseLong(call(b, "GET", "/api/friends/" + aId + "/usedBytes", null).body());
    }

    /**
     * Follows whenChanged as the GUI does until the list passes the test; each call answers at a change or after 60 s.
     */
    private static CompletableFuture<HttpResponse<String>> followChanges(String eTag, Predicate<JsonNode> test) {
        // Each round runs on the common pool and returns a future. That future is either already
        // complete with a passing response or the next round, started with the newest ETag.
        // thenCompose flattens these, so the returned future completes with the first passing
        // response. A null ETag sends no If-None-Match header.
        return CompletableFuture.supplyAsync(() -> {
            try {
                var request = request(a, "GET", "/api/backups/whenChanged", null);
                var response = HttpClient.newHttpClient().send((eTag == null ? request : request.header("If-None-Match", eTag)).build(), HttpResponse.BodyHandlers.ofString());
                return test.test(json(response)) ? CompletableFuture.completedFuture(response)
                        : followChanges(response.headers().firstValue("ETag").orElseThrow(), test);
            } catch (Exception e) {
                // Wraps any failure, so the whole future fails and get() throws.
                throw new IllegalStateException(e);
            }
        }).thenCompose(response -> response);
    }

    /**
     * Waits until at least `executions` runs are listed, then takes the run at position executions
     * − 1; for example, 2 takes the second. It returns that run's root folder node.
     */
    private static JsonNode awaitRootOfExecution(String backup, int executions) throws Exception {
        await(() -> backupView(backup).get("backupExecutions").size() >= executions);
        var execution = node(backupView(backup).get("backupExecutions").get(executions - 1).get("id").asText());
        return node(execution.get("rootFolderId").asText());
    }

    private static JsonNode backupView(String backup) throws Exception {
        for (JsonNode view : json(call(a, "GET", "/api/backups", null))) {
            if (view.get("id").asText().equals(backup)) {
                return view;
            }
        }
        // Inside await this exception only means not yet listed.
        throw new IllegalStateException(backup + " is not listed");
    }

    /**
     * Each child entry holds an id whose node is fetched and keyed by its name; a repeated name
     * would keep the last node.
     */
    private static Map<String, JsonNode> children(JsonNode folder) throws Exception {
        Map<String, JsonNode> children = new HashMap<>();
        for (JsonNode child : folder.get("children")) {
            JsonNode node = node(child.asText());
            children.put(node.get("name").asText(), node);
        }
        return children;
    }

    private static JsonNode node(String id) throws Exception {
        return json(call(a, "GET", "/api/backups/" + id, null));
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(Condition condition) throws Exception {
        // Polls every 300 ms and fails the test after 90 s.
        long deadline = System.currentTimeMillis() + 90_000;
        while (!holds(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(300);
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception notYet) {
            return false;
        }
    }

    private static JsonNode json(HttpResponse<String> response) throws IOException {
        return JsonService.get().getObjectMapper().readTree(response.body());
    }

    private static HttpRequest.Builder request(Daemon daemon, String method, String path, String json) throws IOException {
        // Reads the GUI cookie from the daemon's info file on every call. The 90 s timeout
        // outlasts the 60 s a whenChanged call may wait.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + daemon.port + path)).timeout(Duration.ofSeconds(90))
                .header("Content-Type", "application/json").header("Cookie", daemon.guiCookie())
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    }

    private static HttpResponse<String> call(Daemon daemon, String method, String path, String json) throws Exception {
        return HttpClient.newHttpClient().send(request(daemon, method, path, json).build(), HttpResponse.BodyHandlers.ofString());
    }
}
