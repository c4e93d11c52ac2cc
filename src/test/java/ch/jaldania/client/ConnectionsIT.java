package ch.jaldania.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.connections.Connection;
import ch.jaldania.client.services.connectors.client.details.connections.PushToClientConnection;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.messages.TestMessage;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Daemons a and b; t (b's friend) and u (a stranger) live in this process, made of the program's own classes, so
 * that the tests can sign, challenge, push and poll as a daemon does.
 */
class ConnectionsIT {
    private static final HttpClient http = HttpClient.newHttpClient();
    @TempDir
    static Path temp;
    static StandInServer server;
    static FriendsIT.User a, b;
    static UserInfo aUser, bUser;
    static Peer t, u;

    /**
     * Everything a peer needs to act as a daemon: its server token and user, and the serializer
     * and authentication built on its ciphering data.
     */
    record Peer(String mail, String token, UserInfo user, CipheringDataService cipheringData, MessageSerializer serializer,
                PeerAuthentication authentication) {
        /**
         * Static and set in the setup before any Peer is created; the signing service of each peer
         * looks friends' public keys up through it.
         */
        static FriendshipServerConnector friendships;

        /**
         * Creates a user on the server and drafts new ciphering data. It saves that data with the
         * password, uploading it through setCypheringDataAndPublicKey, while List::of gives no
         * friends so the per-friend step does nothing. The signing service looks up a friend's key
         * through the server each time it needs one.
         */
        static Peer create(String mail) {
            var users = new UserServerConnector(new ConnectionInfo());
            String token = users.createUser5(mail, "pw".toCharArray(), Constants.APP_VERSION, SupportedLanguage.en).orElseThrow();
            UserInfo user = users.getCurrentUser(token);
            var cipheringData = CipheringDataService.draftNew(new JaldaNiaPaths());
            cipheringData.saveWithPassword(mail, "pw".toCharArray(), List::of, (data, strategy, key, friend) -> { },
                    (data, strategy, key) -> users.setCypheringDataAndPublicKey(data, strategy, key, token));
            var signing = cipheringData.buildSigningService(user, friend -> friendships.getFriend2(friend.id(), token)
                    .map(info -> new PublicKey(info.toUserInfo(), info.signingStrategy(), info.publicKey())));
            var loggedInUser = new LoggedInUser(user, cipheringData);
            return new Peer(mail, token, user, cipheringData, new MessageSerializer(signing, loggedInUser), new PeerAuthentication(signing, null, loggedInUser));
        }

        HttpResponse<byte[]> request(String path, byte[] body, String... headers) throws Exception {
            // Every request goes to b's port under b's own id. A null body sends a GET, otherwise
            // a POST, and headers come as name and value pairs.
            var request = HttpRequest.newBuilder(URI.create("http://localhost:" + b.daemon().port + "/client-client/" + b.id() + path))
                    .method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
                    .header("Content-Type", "application/cb");
            return http.send((headers.length == 0 ? request : request.headers(headers)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        HttpResponse<byte[]> poll(String authorization) throws Exception {
            return request("/poll/" + user.id(), null, PeerAuthentication.POLL_AUTHORIZATION_HEADER, authorization);
        }

        /** As a daemon does when its ciphering data is saved, with b as its only friend; answers the data sent. */
        byte[] saveCipheringDataAt(Connection connectionToB) {
            // The one-element array lets the lambda hand back the data, since a lambda may only
            // capture effectively final locals.
            byte[][] sent = new byte[1][];
            // Listing b as the only friend makes the per-friend step run once, for b. It
            // serializes the data as a message signed and addressed to b and sends it over the
            // given connection.
            cipheringData.saveWithPassword(mail, "pw".toCharArray(), () -> List.of(friendships.getFriend2(b.id(), token).orElseThrow()),
                    (data, strategy, key, friend) -> {
                        sent[0] = data;
                        try {
                            connectionToB.send(serializer.serialize(new AddCipheringDataAndPublicKeyMessage(new EncryptedCipheringData(data), strategy, key), friend));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }, (data, strategy, key) -> { });
            return sent[0];
        }

        /** b keeps the data, and its answer leaves on the next poll; answers that poll's authorization. */
        String assertBKeeps(byte[] data) throws Exception {
            // The authorization is made for b, and the poll answer must be b's signed reply. The
            // stored file must hold exactly the bytes sent. The authorization is returned so a
            // caller can try it again.
            String authorization = authentication.createPollAuthorization(b.id());
            var answer = serializer.deserialize(poll(authorization).body());
            assertInstanceOf(AddCipheringDataAndPublicKeyResponseMessage.class, answer.message());
            assertTrue(answer.hadValidSignature());
            assertArrayEquals(data, Files.readAllBytes(b.daemon().folder.resolve("data-from-" + user.id() + "-backed-up-at-" + b.id())
                    .resolve(Metadata.filepathFromId(EncryptedCipheringData.ID))));
            return authorization;
        }
    }

    @BeforeAll
    static void startAndMakeFriends() throws Exception {
        server = new StandInServer(temp.resolve("server.log"));
        // Set before any connector in this process is created below.
        System.setProperty("jaldania.server.url", "http://127.0.0.1:" + server.port);
        System.setProperty("jaldania.folder", Files.createDirectory(temp.resolve("peers")).toString());
        Peer.friendships = new FriendshipServerConnector(new ConnectionInfo(), new ShutdownService());
        a = account("a");
        b = account("b");
        aUser = new UserInfo(a.id(), "a@example.org");
        bUser = new UserInfo(b.id(), "b@example.org");
        t = Peer.create("t@example.org");
        u = Peer.create("u@example.org");
        // t adds b through the server, b adds t through its API, and the wait ends once b's list
        // shows t as confirmed.
        Peer.friendships.addFriend2(b.id(), t.token());
        b.call("PUT", "/api/friends", FriendsIT.add("t@example.org"));
        b.awaitFriends("t@example.org confirmed 0 0");
    }

    static FriendsIT.User account(String name) throws Exception {
        Daemon daemon = new Daemon(Files.createDirectory(temp.resolve(name)), server.url());
        var created = daemon.send("POST", "http://localhost:" + daemon.port + "/api/account", null, "{\"mail\":\"" + name + "@example.org\",\"password\":\"pw\"}");
        // The account call needs no cookie; its response supplies the browser cookie and the new
        // id.
        return new FriendsIT.User(daemon, LoginIT.browserCookie(created), FriendsIT.json(created).get("id").asLong());
    }

    @AfterAll
    static void stop() throws Exception {
        a.daemon().close();
        b.daemon().close();
        server.close();
    }

    /** Straight, not only through the server: one pushes to the other, which is polled by it. */
    static boolean isConnected(FriendsIT.User user, long friendId) throws Exception {
        for (JsonNode friend : FriendsIT.json(user.call("GET", "/api/friends", null))) {
            if (friend.get("id").asLong() == friendId) {
                return friend.at("/connectionQuality/pushToClient").asBoolean() || friend.at("/connectionQuality/polledByClient").asBoolean();
            }
        }
        // A friend who is not listed counts as not connected.
        return false;
    }

    @Test
    void confirmedFriendsDaemonsConnectWithinAMinute() throws Exception {
        a.call("PUT", "/api/friends", FriendsIT.add("b@example.org"));
        // The ETag is read before b adds a, so the long poll below is already waiting when the
        // friendship becomes confirmed.
        String eTag = a.call("GET", "/api/friends", null).headers().firstValue("ETag").orElseThrow();
        var changed = http.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + a.daemon().port + "/api/friends/whenChanged"))
                .header("Cookie", a.cookie()).header("If-None-Match", eTag).build(), HttpResponse.BodyHandlers.ofString());
        b.call("PUT", "/api/friends", FriendsIT.add("a@example.org"));
        assertEquals("confirmed", FriendsIT.json(changed.get(30, TimeUnit.SECONDS)).at("/0/type").asText());

        // The confirmation arrives first; the direct link on both sides may follow later, so this
        // polls every 500 ms for up to 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!isConnected(a, b.id()) || !isConnected(b, a.id())) {
            assertTrue(System.currentTimeMillis() < deadline, "not connected within a minute");
            Thread.sleep(500);
        }
    }

    @Test
    void keepsTheCipheringDataAtAFriendWhoAnswersOnTheNextAuthorizedPoll() throws Exception {
        byte[] data = t.saveCipheringDataAt(new PushToClientConnection(http, t.authentication(), bUser, "http://localhost:" + b.daemon().port));
        // Each poll needs an authorization header. Without one, with an authorization made by
        // someone else, or from a stranger, b answers 403.
        assertEquals(403, t.request("/poll/" + t.user().id(), null).statusCode());
        assertEquals(403, t.poll(u.authentication().createPollAuthorization(b.id())).statusCode());
        assertEquals(403, u.poll(u.authentication().createPollAuthorization(b.id())).statusCode());
        String authorization = t.assertBKeeps(data);
        // The same authorization is refused the second time, so each one works only once.
        assertEquals(403, t.poll(authorization).statusCode());
    }

    @Test
    void provesPingsOfFriendsToTheRecipientOnly() throws Exception {
        var challenge = t.authentication().createPingChallenge();
        // b proves the challenge in a response header.
        String proof = t.request("/ping", null, PeerAuthentication.PING_CHALLENGE_HEADER, challenge.headerValue())
                .headers().firstValue(PeerAuthentication.PING_PROOF_HEADER).orElseThrow();
        assertTrue(t.authentication().isValidPingProof(bUser, challenge, proof));
        // The proof is valid only for the challenge it answers; a fresh challenge does not verify
        // with it.
        assertFalse(t.authentication().isValidPingProof(bUser, t.authentication().createPingChallenge(), proof));

        var ofStranger = u.request("/ping", null, PeerAuthentication.PING_CHALLENGE_HEADER, u.authentication().createPingChallenge().headerValue());
        // A stranger's ping gets 503 and no proof header.
        assertEquals(503, ofStranger.statusCode());
        assertTrue(ofStranger.headers().firstValue(PeerAuthentication.PING_PROOF_HEADER).isEmpty());
        // A ping through b's port addressed to a's id also gets 503, even with a friend's
        // challenge.
        var toA = HttpRequest.newBuilder(URI.create("http://localhost:" + b.daemon().port + "/client-client/" + a.id() + "/ping"))
                .header(PeerAuthentication.PING_CHALLENGE_HEADER, challenge.headerValue()).build();
        assertEquals(503, http.send(toA, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void refusesForgedForeignAndMisaddressedMessages() throws Exception {
        // Claims to be t but signs with u's keys and finds no friend keys.
        var forger = new MessageSerializer(u.cipheringData().buildSigningService(t.user(), friend -> Optional.empty()), new LoggedInUser(t.user(), u.cipheringData()));
        for (byte[] refused : List.of(forger.serialize(new TestMessage("forged"), bUser), u.serializer().serialize(new TestMessage("stranger"), bUser))) {
            assertEquals(400, t.request("/push", refused).statusCode());
        }
        var push = new PushToClientConnection(http, t.authentication(), bUser, "http://localhost:" + b.daemon().port);
        // A message addressed to a cannot go over the connection to b; the send throws.
        assertThrows(IllegalArgumentException.class, () -> push.send(t.serializer().serialize(new TestMessage("for a"), aUser)));
    }

    @Test
    void carriesAMessageThroughTheLetterboxOfAnOnlineFriend() throws Exception {
        String postUrl = Peer.friendships.getLetterboxPostUrl2(b.id(), t.token()).orElseThrow();
        // The server hands t a letterbox URL for b, and its status endpoint reports b as online.
        assertEquals("{\"isOnline\":true}", new String(http.send(HttpRequest.newBuilder(URI.create(postUrl + "/status")).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body()));
        // The same ciphering data goes through the server's letterbox rather than straight to b's
        // port, and b must still keep it and reply on the next poll.
        t.assertBKeeps(t.saveCipheringDataAt(new PushToServerConnection(http, bUser, null, postUrl)));
    }
}
