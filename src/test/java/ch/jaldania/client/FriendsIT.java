package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Accounts a, b, c and d (who approves requests by himself for 5 s) on four daemons; the tests tell one story in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FriendsIT {
    /**
     * JUnit injects one temporary folder for the whole class; it holds each daemon's data folder
     * and the server log.
     */
    @TempDir
    static Path temp;
    static StandInServer server;
    static User a, b, c, d;

    /**
     * Pairs a daemon with the cookie from its account creation and the account's id, which the
     * tests put into URLs such as /api/friends/{id}/limit/....
     */
    record User(Daemon daemon, String cookie, long id) {
        /**
         * Sends to this user's own daemon on its port; body is null for requests without one, as
         * in the GET calls.
         */
        HttpResponse<String> call(String method, String path, String body) throws Exception {
            return daemon.send(method, "http://localhost:" + daemon.port + path, cookie, body);
        }

        /** Waits up to 20 s for this user's list, as "mail type storageLimitFromFriend storageLimitToFriend", in any order. */
        void awaitFriends(String... expected) throws Exception {
            // Sorts the expected entries in place so they can equal the sorted list read back,
            // whatever order the caller gave; with no arguments this waits for an empty list.
            Arrays.sort(expected);
            // Keeps the last list read so the final assertion shows it on timeout; it stays empty
            // if no poll finished.
            List<String> friends = List.of();
            // Polls every 200 ms; the sleep is the loop's update step, so it only runs after a
            // mismatch.
            for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(200)) {
                friends = new ArrayList<>();
                for (JsonNode friend : json(call("GET", "/api/friends", null))) {
                    // Mail and type use asText, so they carry no quotes, while the limits are
                    // appended as JsonNode text, e.g. 5000000.
                    friends.add(friend.get("mail").asText() + " " + friend.get("type").asText() + " "
                            + friend.get("storageLimitFromFriend") + " " + friend.get("storageLimitToFriend"));
                }
                // Natural order, the same order Arrays.sort gave the expected array.
                friends.sort(null);
                if (friends.equals(List.of(expected))) {
                    return;
                }
            }
            // Reached only when 20 s pass without a match; it fails showing both lists.
            assertEquals(List.of(expected), friends);
        }
    }

    @BeforeAll
    static void startWithOneAccountEach() throws Exception {
        // The server starts first because every daemon is given its URL.
        server = new StandInServer(temp.resolve("server.log"));
        // Creates the four daemons in parallel; each future makes its own folder, daemon and
        // account.
        var users = new ArrayList<CompletableFuture<User>>();
        for (String name : List.of("a", "b", "c", "d")) {
            users.add(CompletableFuture.supplyAsync(() -> {
                try {
                    // Only d gets auto-approval, for a window of PT5S (5 s), which the last test
                    // relies on.
                    String[] settings = name.equals("d") ? new String[]{server.url(), "-Dauto-approve-friends.for=PT5S"} : new String[]{server.url()};
                    Daemon daemon = new Daemon(Files.createDirectory(temp.resolve(name)), settings);
                    var created = daemon.send("POST", "http://localhost:" + daemon.port + "/api/account", null,
                            "{\"mail\":\"" + name + "@example.org\",\"password\":\"pw\"}");
                    // The cookie comes from the Set-Cookie header of the creation response and the
                    // id from its JSON body.
                    return new User(daemon, LoginIT.browserCookie(created), json(created).get("id").asLong());
                } catch (Exception e) {
                    // supplyAsync takes a Supplier, so checked exceptions are wrapped; join
                    // rethrows them and setup fails.
                    throw new IllegalStateException(e);
                }
            }));
        }
        // Joins in list order so a, b, c and d hold the accounts with the matching mails.
        a = users.get(0).join();
        b = users.get(1).join();
        c = users.get(2).join();
        d = users.get(3).join();
    }

    @AfterAll
    static void stop() throws Exception {
        for (User user : List.of(a, b, c, d)) {
            user.daemon().close();
        }
        server.close();
    }

    /**
     * Parses a response body with the shared object mapper; RestoreIT uses it too.
     */
    static JsonNode json(HttpResponse<String> response) throws Exception {
        return JsonService.get().getObjectMapper().readTree(response.body());
    }

    /**
     * Builds a friend-request body; the key is email here, while account creation uses mail.
     */
    static String add(String mail) {
        return "{\"email\":\"" + mail + "\"}";
    }

    @Test
    @Order(1)
    void addsAFriendByMailAndListsTheRequestUntilBothHaveAdded() throws Exception {
        assertEquals(400, a.call("PUT", "/api/friends", add("a@example.org")).statusCode());
        assertEquals(404, a.call("PUT", "/api/friends", add("nobody@example.org")).statusCode());
        assertTrue(Files.readString(temp.resolve("server.log")).contains("invites nobody@example.org"));

        // Takes b's current list version so that the long poll below only answers once the list
        // changes.
        String eTag = b.call("GET", "/api/friends", null).headers().firstValue("ETag").orElseThrow();
        var changed = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + b.daemon().port + "/api/friends/whenChanged"))
                .header("Cookie", b.cookie()).header("If-None-Match", eTag).build(), HttpResponse.BodyHandlers.ofString());
        // Gives the long poll time to reach b's daemon before the change it waits for happens.
        Thread.sleep(1000);
        var added = a.call("PUT", "/api/friends", add("b@example.org"));
        assertEquals(201, added.statusCode());
        // The 201 body lists the new link, and its first entry points to b.
        assertEquals("b@example.org", json(added).at("/links/0/to/mail").asText());
        // b sees the request as incoming while a sees it as outgoing; both limits start at 0.
        assertEquals("incoming", json(changed.join()).at("/0/type").asText());
        assertNotEquals(eTag, changed.join().headers().firstValue("ETag").orElseThrow());
        a.awaitFriends("b@example.org outgoing 0 0");

        // Once b adds a back, both sides show a confirmed friendship.
        assertEquals(201, b.call("PUT", "/api/friends", add("a@example.org")).statusCode());
        a.awaitFriends("b@example.org confirmed 0 0");
        b.awaitFriends("a@example.org confirmed 0 0");
    }

    @Test
    @Order(2)
    void setsTheStorageLimitOnTheLinkToAFriendOnly() throws Exception {
        // b grants 5000000 bytes on its link to a: b's list shows it in the third field,
        // storageLimitFromFriend, and a's list in the fourth, storageLimitToFriend.
        assertEquals(204, b.call("PUT", "/api/friends/" + a.id() + "/limit/5000000", null).statusCode());
        b.awaitFriends("a@example.org confirmed 5000000 0");
        a.awaitFriends("b@example.org confirmed 0 5000000");
        // c is not b's friend, so the same call for c is refused.
        assertEquals(400, b.call("PUT", "/api/friends/" + c.id() + "/limit/5000000", null).statusCode());
    }

    @Test
    @Order(3)
    void tellsTheBytesAFriendUsesAndTheDiskSpace() throws Exception {
        // b stores nothing from a yet, so the body is the plain text 0.
        assertEquals("0", b.call("GET", "/api/friends/" + a.id() + "/usedBytes", null).body());
        assertEquals(400, b.call("GET", "/api/friends/" + c.id() + "/usedBytes", null).statusCode());

        JsonNode overview = json(b.call("GET", "/api/friends/storageOverview", null));
        // Compared with the total space of the file system holding the temporary folder, where b's
        // data folder lies.
        assertEquals(temp.toFile().getTotalSpace(), overview.get("totalSize").asLong());
        assertTrue(overview.get("freeSize").asLong() > 0 && overview.get("freeSize").asLong() <= overview.get("totalSize").asLong());
    }

    @Test
    @Order(4)
    void makesReadsAndRedeemsInviteCodes() throws Exception {
        // A second POST replaces the first code, so only the second is read back by GET and
        // accepted below.
        String replaced = json(a.call("POST", "/api/inviteCode", null)).get("code").asText();
        String code = json(a.call("POST", "/api/inviteCode", null)).get("code").asText();
        assertEquals(code, json(a.call("GET", "/api/inviteCode", null)).get("code").asText());

        // a cannot redeem its own code, and c cannot use the replaced code or an unknown one; each
        // gives 404.
        assertEquals(404, a.call("POST", "/api/inviteCode/redeem", code).statusCode());
        assertEquals(404, c.call("POST", "/api/inviteCode/redeem", replaced).statusCode());
        assertEquals(404, c.call("POST", "/api/inviteCode/redeem", "MADEUP2345").statusCode());
        // Redeeming a's code sends c's request to a, where it shows as incoming next to the
        // friendship with b.
        assertEquals(201, c.call("POST", "/api/inviteCode/redeem", code).statusCode());
        a.awaitFriends("b@example.org confirmed 0 5000000", "c@example.org incoming 0 0");
    }

    @Test
    @Order(5)
    void declinesOnlyAnUnconfirmedRequest() throws Exception {
        // The link to b is already confirmed, so declining it gives 400; the id 999 gives 404.
        assertEquals(400, a.call("POST", "/api/friends/" + b.id() + "/decline", null).statusCode());
        assertEquals(404, a.call("POST", "/api/friends/999/decline", null).statusCode());
        assertEquals(204, a.call("POST", "/api/friends/" + c.id() + "/decline", null).statusCode());
        a.awaitFriends("b@example.org confirmed 0 5000000");
        // The declined request must disappear on c's side too, leaving c's list empty.
        c.awaitFriends();
    }

    @Test
    @Order(6)
    void deletesAFriendWithThePassword() throws Exception {
        // Deleting needs the account password in the body; a wrong one gives 401.
        assertEquals(401, a.call("POST", "/api/friends/" + b.id() + "/delete", "{\"password\":\"wrong\"}").statusCode());
        assertEquals(204, a.call("POST", "/api/friends/" + b.id() + "/delete", "{\"password\":\"pw\"}").statusCode());
        // The deletion reaches b as well, leaving both lists empty for the last test.
        a.awaitFriends();
        b.awaitFriends();
    }

    @Test
    @Order(7)
    void aDaemonSetToAutoApproveConfirmsARequestAndRemovesTheFriendLater() throws Exception {
        // d confirms by itself within its 5 s window, so a sees a confirmed link without d calling
        // the API.
        assertEquals(201, a.call("PUT", "/api/friends", add("d@example.org")).statusCode());
        a.awaitFriends("d@example.org confirmed 0 0");
        // The empty list must then follow within awaitFriends' 20 s, once d removes the friend
        // again.
        a.awaitFriends();
    }
}
