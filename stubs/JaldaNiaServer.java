// A stand-in for the central JaldaNia server, for running and testing the daemon; it is not the real server.
// It keeps accounts, friendships, invite codes, reported addresses and letterboxes in memory only.
// Run it in source-file mode with the daemon's classes and libraries on the class path:
//   java -cp "target/classes:target/libs/*" -Djaldania.server.port=8080 -Dupdates.folder=/some/folder stubs/JaldaNiaServer.java
// Settings: jaldania.server.port (8080); updates.folder (files served read-only at GET /updates/<name>; none by default).
//
// POST /rpc/<method> with a JSON array of the arguments: 200 with the JSON result, 204 for no result,
// 400 (text body) for a bad request, an unknown token or an unknown method.
// Letterboxes: one per pair (owner, sender) of confirmed friends, while the owner's LetterboxPreference allows it.
//   post URL (handed to the sender):  <server>/letterbox/<ownerId>/<senderId>/<postSecret>
//     POST <post URL> with the message bytes: queued, 200 "ok"
//     GET  <post URL>/status: 200 {"isOnline":...}, online = the owner is fetching this box or did so within 60 s
//   fetch URL (handed to the owner):  <server>/letterbox/<ownerId>/<senderId>/<fetchSecret>/fetch
//     GET: long poll; 200 with the oldest queued message (application/cb; removed), 204 after 60 s without one
//   Unknown box or secret: 404.

import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.FriendLinkInfo;
import ch.jaldania.common.models.user.FriendshipInfo;
import ch.jaldania.common.models.user.IssuedInviteCode;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaldaNiaServer {
    private static final Logger logger = LoggerFactory.getLogger(JaldaNiaServer.class);
    private static final ObjectMapper mapper = JsonService.get().getObjectMapper();
    private static final Duration LONG_POLL = Constants.MAX_CONNECTION_DURATION;
    private static final Duration INVITE_CODE_VALIDITY = Duration.ofDays(7);
    // A report from an unchanged address renews its time only this often, so that two daemons reporting on
    // every friend change do not wake each other's friendship long polls without end.
    private static final Duration ADDRESS_RENEWAL = Duration.ofMinutes(10);
    private static final SecureRandom random = new SecureRandom();

    private static final class Account {
        final long id;
        final String mail;
        String password;
        SupportedLanguage language;
        boolean useLetterbox = true;
        byte[] cypheringData;
        byte[] publicKey;
        Byte signingStrategy;
        List<String> addresses = List.of();
        ZonedDateTime addressesUpdatedTime;
        IssuedInviteCode inviteCode;

        Account(long id, String mail, String password, SupportedLanguage language) {
            this.id = id;
            this.mail = mail;
            this.password = password;
            this.language = language;
        }

        FriendInfo info() {
            return new FriendInfo(id, mail, addresses, addressesUpdatedTime, publicKey, signingStrategy);
        }
    }

    private record Pair(long a, long b) {
    }

    private record Invitation(long fromUserId, String mail, ZonedDateTime time) {
    }

    private static final class Box {
        final String postSecret = secret();
        final String fetchSecret = secret();
        final ArrayDeque<byte[]> messages = new ArrayDeque<>();
        int runningFetches;
        Instant lastFetch = Instant.EPOCH;
    }

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    private interface Rpc {
        Object call(Args args) throws Exception;
    }

    // Everything below is guarded by this object's monitor; long polls wait on it and every call wakes them.
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Pair, Long> links = new HashMap<>(); // (from, to) → storage limit in bytes
    private final Map<Pair, Box> boxes = new HashMap<>(); // (owner, sender)
    private final List<Invitation> invitations = new ArrayList<>();
    private final Map<String, List<FriendshipInfo>> listedToToken = new HashMap<>();
    private long nextId = 1;

    private final Map<String, Rpc> methods = new HashMap<>();
    private final Path updatesFolder;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("jaldania.server.port", "8080"));
        String updates = System.getProperty("updates.folder");
        new JaldaNiaServer(updates == null ? null : Path.of(updates).toAbsolutePath().normalize()).start(port);
    }

    JaldaNiaServer(Path updatesFolder) {
        this.updatesFolder = updatesFolder;
        // UserServerConnector
        methods.put("createUser5", a -> createUser(a.str(0), a.str(1), a.get(3, SupportedLanguage.class)));
        methods.put("login5", a -> login(a.str(0), a.str(1), a.get(3, SupportedLanguage.class)));
        methods.put("deleteUser", a -> deleteUser(a.account(0)));
        methods.put("setLanguage", a -> {
            a.account(0).language = a.get(1, SupportedLanguage.class);
            return null;
        });
        methods.put("getLetterboxPreference", a -> new LetterboxPreference(a.account(0).useLetterbox));
        methods.put("setLetterboxPreference", a -> {
            a.account(0).useLetterbox = a.get(1, LetterboxPreference.class).useLetterbox();
            return null;
        });
        methods.put("getCurrentUser", a -> a.account(0).info().toUserInfo());
        methods.put("setCypheringDataAndPublicKey", a -> setCypheringDataAndPublicKey(a.account(3), a.get(0, byte[].class),
                a.get(1, Byte.class), a.get(2, byte[].class)));
        methods.put("getCypheringData2", a -> {
            String password = a.str(1);
            return byMail(a.str(0)).filter(user -> user.password.equals(password)).map(user -> user.cypheringData).orElse(null);
        });
        // ApplicationServerConnector
        methods.put("reportCurrentIp", a -> reportAddress(a.account(1), a.get(0, Integer.class), a.exchange));
        // FriendshipServerConnector
        methods.put("findFriend2", a -> {
            a.account(1);
            return byMail(a.str(0)).map(user -> user.info().toUserInfo()).orElse(null);
        });
        methods.put("getFriend2", a -> {
            Account me = a.account(1);
            long friendId = a.get(0, Long.class);
            boolean linked = links.containsKey(new Pair(me.id, friendId)) || links.containsKey(new Pair(friendId, me.id));
            return linked ? accounts.get(friendId).info() : null;
        });
        methods.put("addFriend2", a -> addLink(a.account(1), a.get(0, Long.class)));
        methods.put("list2", a -> {
            List<FriendshipInfo> current = friendships(a.account(0).id);
            listedToToken.put(a.str(0), current);
            return current;
        });
        methods.put("listWhenChanged2", a -> {
            long me = a.account(0).id;
            // answers at once when the list changed since the token last received it
            List<FriendshipInfo> changed = awaitChange(() -> friendships(me), listedToToken.getOrDefault(a.str(0), friendships(me)));
            listedToToken.put(a.str(0), changed);
            return changed;
        });
        methods.put("setStorageLimit2", a -> setStorageLimit(a.account(2), a.get(0, Long.class), a.get(1, Long.class)));
        methods.put("deleteFriend2", a -> deleteFriendship(a.account(1).id, a.get(0, Long.class)));
        methods.put("getLetterboxPostUrl2", a -> letterboxPostUrl(a.account(1), a.get(0, Long.class), a.baseUrl()));
        methods.put("getLetterboxFetchUrls", a -> letterboxFetchUrls(a.account(0), a.baseUrl()));
        methods.put("getLetterboxFetchUrlsWhenChanged", a -> {
            Account me = a.account(1);
            String base = a.baseUrl();
            List<String> known = Arrays.asList(Objects.requireNonNullElse(a.get(0, String[].class), new String[0]));
            return awaitChange(() -> letterboxFetchUrls(me, base), known);
        });
        methods.put("inviteFriend", a -> inviteFriend(a.account(1), a.str(0)));
        methods.put("createInviteCode", a -> createInviteCode(a.account(0)));
        methods.put("getInviteCode", a -> Optional.ofNullable(a.account(0).inviteCode)
                .filter(code -> code.expires().isAfter(ZonedDateTime.now())).orElse(null));
        methods.put("redeemInviteCode", a -> redeemInviteCode(a.account(1), a.str(0)));
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/rpc/", exchange -> handle(exchange, this::rpc));
        server.createContext("/letterbox/", exchange -> handle(exchange, this::letterbox));
        server.createContext("/updates/", exchange -> handle(exchange, this::updates));
        server.start();
        logger.info("JaldaNia server stand-in listening on port {}, updates folder: {}", port, updatesFolder);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void handle(HttpExchange exchange, Handler handler) {
        try {
            handler.handle(exchange);
        } catch (BadRequest | IllegalArgumentException | IOException e) {
            logger.info("{} {}: {}", exchange.getRequestMethod(), exchange.getRequestURI(), e.getMessage());
            respond(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) {
        try {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        } catch (IOException e) {
            logger.debug("Could not answer {}: {}", exchange.getRequestURI(), e.toString());
        }
    }

    private static final byte[] NONE = new byte[0];

    // ---- /rpc/<method>

    private final class Args {
        final JsonNode array;
        final HttpExchange exchange;

        Args(JsonNode array, HttpExchange exchange) {
            this.array = array;
            this.exchange = exchange;
        }

        <T> T get(int index, Class<T> type) throws IOException {
            JsonNode node = array.get(index);
            if (node == null) {
                throw new BadRequest("argument " + index + " is missing");
            }
            return mapper.treeToValue(node, type);
        }

        String str(int index) throws IOException {
            return get(index, String.class);
        }

        Account account(int index) throws IOException {
            Long id = tokens.get(str(index));
            if (id == null) {
                throw new BadRequest("unknown token");
            }
            return accounts.get(id);
        }

        String baseUrl() {
            return "http://" + Optional.ofNullable(exchange.getRequestHeaders().getFirst("Host"))
                    .orElse("127.0.0.1:" + exchange.getLocalAddress().getPort());
        }
    }

    private void rpc(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/rpc/".length());
        Rpc method = methods.get(name);
        if (method == null) {
            throw new BadRequest("unknown method " + name);
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new BadRequest(name + " takes a POST");
        }
        JsonNode array = mapper.readTree(exchange.getRequestBody().readAllBytes());
        if (array == null || !array.isArray()) {
            throw new BadRequest("the body must be a JSON array of the arguments");
        }
        Object result;
        synchronized (this) {
            try {
                result = method.call(new Args(array, exchange));
            } finally {
                notifyAll();
            }
        }
        if (result == null) {
            respond(exchange, 204, null, NONE);
        } else {
            respond(exchange, 200, "application/json", mapper.writeValueAsBytes(result));
        }
    }

    private <T> T awaitChange(Supplier<T> current, T known) throws InterruptedException {
        long deadline = System.nanoTime() + LONG_POLL.toNanos();
        T value = current.get();
        while (value.equals(known) && deadline - System.nanoTime() > 0) {
            wait(Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
            value = current.get();
        }
        return value;
    }

    private Optional<Account> byMail(String mail) {
        String wanted = mail.strip().toLowerCase(Locale.ROOT);
        return accounts.values().stream().filter(user -> user.mail.toLowerCase(Locale.ROOT).equals(wanted)).findFirst();
    }

    private String newToken(Account user) {
        String token = secret();
        tokens.put(token, user.id);
        return token;
    }

    private String createUser(String mail, String password, SupportedLanguage language) {
        if (byMail(mail).isPresent()) {
            return null;
        }
        Account user = new Account(nextId++, mail.strip(), password, language);
        accounts.put(user.id, user);
        logger.info("Created user {} ({})", user.id, user.mail);
        return newToken(user);
    }

    private String login(String mail, String password, SupportedLanguage language) {
        Optional<Account> user = byMail(mail).filter(account -> account.password.equals(password));
        user.ifPresent(account -> account.language = language);
        return user.map(this::newToken).orElse(null);
    }

    private Object deleteUser(Account user) {
        for (Pair link : List.copyOf(links.keySet())) {
            if (link.a() == user.id || link.b() == user.id) {
                deleteFriendship(link.a(), link.b());
            }
        }
        tokens.values().removeIf(id -> id == user.id);
        accounts.remove(user.id);
        logger.info("Deleted user {} ({})", user.id, user.mail);
        return null;
    }

    private Object setCypheringDataAndPublicKey(Account user, byte[] cypheringData, Byte signingStrategy, byte[] publicKey) {
        user.cypheringData = cypheringData;
        user.signingStrategy = signingStrategy;
        user.publicKey = publicKey;
        return null;
    }

    private Object reportAddress(Account user, int port, HttpExchange exchange) {
        InetAddress ip = exchange.getRemoteAddress().getAddress();
        String host = ip instanceof Inet6Address ? "[" + ip.getHostAddress().replaceFirst("%.*", "") + "]" : ip.getHostAddress();
        List<String> addresses = List.of("http://" + host + ":" + port);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        if (!addresses.equals(user.addresses) || user.addressesUpdatedTime == null
                || user.addressesUpdatedTime.isBefore(now.minus(ADDRESS_RENEWAL))) {
            user.addresses = addresses;
            user.addressesUpdatedTime = now;
            logger.info("User {} is at {}", user.id, addresses);
        }
        return null;
    }

    private boolean confirmed(long a, long b) {
        return links.containsKey(new Pair(a, b)) && links.containsKey(new Pair(b, a));
    }

    private FriendshipInfo friendship(long a, long b) {
        List<FriendLinkInfo> between = new ArrayList<>();
        for (Pair link : List.of(new Pair(a, b), new Pair(b, a))) {
            Long limit = links.get(link);
            if (limit != null) {
                between.add(new FriendLinkInfo(accounts.get(link.a()).info(), accounts.get(link.b()).info(), limit));
            }
        }
        return new FriendshipInfo(between);
    }

    private List<FriendshipInfo> friendships(long me) {
        TreeSet<Long> others = new TreeSet<>();
        links.keySet().forEach(link -> {
            if (link.a() == me) others.add(link.b());
            if (link.b() == me) others.add(link.a());
        });
        return others.stream().map(other -> friendship(me, other)).toList();
    }

    private FriendshipInfo addLink(Account me, long friendId) {
        if (friendId == me.id || !accounts.containsKey(friendId)) {
            throw new BadRequest("no such friend: " + friendId);
        }
        links.putIfAbsent(new Pair(me.id, friendId), 0L);
        logger.info("Link {} -> {} (confirmed: {})", me.id, friendId, confirmed(me.id, friendId));
        return friendship(me.id, friendId);
    }

    private Object setStorageLimit(Account me, long friendId, long bytes) {
        Pair link = new Pair(me.id, friendId);
        if (!links.containsKey(link)) {
            throw new BadRequest("no link from " + me.id + " to " + friendId);
        }
        links.put(link, bytes);
        return null;
    }

    private Object deleteFriendship(long a, long b) {
        links.remove(new Pair(a, b));
        links.remove(new Pair(b, a));
        boxes.remove(new Pair(a, b));
        boxes.remove(new Pair(b, a));
        logger.info("Friendship {} - {} deleted", a, b);
        return null;
    }

    private Box box(long owner, long sender) {
        return boxes.computeIfAbsent(new Pair(owner, sender), pair -> new Box());
    }

    private String letterboxPostUrl(Account me, long friendId, String baseUrl) {
        Account friend = accounts.get(friendId);
        if (friend == null || !friend.useLetterbox || !confirmed(me.id, friendId)) {
            return null;
        }
        return baseUrl + "/letterbox/" + friendId + "/" + me.id + "/" + box(friendId, me.id).postSecret;
    }

    private List<String> letterboxFetchUrls(Account me, String baseUrl) {
        if (!me.useLetterbox || !accounts.containsKey(me.id)) {
            return List.of();
        }
        return friendships(me.id).stream()
                .filter(FriendshipInfo::isConfirmed)
                .map(friendship -> friendship.getOtherThan(me.id).id())
                .map(sender -> baseUrl + "/letterbox/" + me.id + "/" + sender + "/" + box(me.id, sender).fetchSecret + "/fetch")
                .toList();
    }

    private Object inviteFriend(Account me, String mail) {
        invitations.add(new Invitation(me.id, mail, ZonedDateTime.now(ZoneOffset.UTC)));
        logger.info("User {} ({}) invites {}", me.id, me.mail, mail);
        return null;
    }

    private IssuedInviteCode createInviteCode(Account me) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        me.inviteCode = new IssuedInviteCode(code.toString(), ZonedDateTime.now(ZoneOffset.UTC).plus(INVITE_CODE_VALIDITY));
        return me.inviteCode;
    }

    private FriendshipInfo redeemInviteCode(Account me, String code) {
        Optional<Account> owner = accounts.values().stream()
                .filter(user -> user.inviteCode != null && user.inviteCode.code().equalsIgnoreCase(code.strip()))
                .filter(user -> user.inviteCode.expires().isAfter(ZonedDateTime.now()) && user.id != me.id)
                .findFirst();
        return owner.map(user -> addLink(me, user.id)).orElse(null);
    }

    // ---- /letterbox/<ownerId>/<senderId>/<secret>[/status | /fetch]

    private void letterbox(HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().substring("/letterbox/".length()).split("/");
        String action = parts.length == 3 ? "post" : parts.length == 4 ? parts[3] : "";
        Box box;
        synchronized (this) {
            box = parts.length >= 3 ? boxes.get(new Pair(parseId(parts[0]), parseId(parts[1]))) : null;
        }
        String secret = box == null ? null : "fetch".equals(action) ? box.fetchSecret : box.postSecret;
        String method = "post".equals(action) ? "POST" : "GET";
        if (secret == null || !secret.equals(parts[2]) || !List.of("post", "status", "fetch").contains(action)
                || !method.equals(exchange.getRequestMethod())) {
            respond(exchange, 404, "text/plain", "no such letterbox".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (action) {
            case "post" -> {
                byte[] message = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    box.messages.add(message);
                    notifyAll();
                }
                respond(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            }
            case "status" -> {
                boolean online;
                synchronized (this) {
                    online = box.runningFetches > 0 || box.lastFetch.isAfter(Instant.now().minus(LONG_POLL));
                }
                respond(exchange, 200, "application/json", mapper.writeValueAsBytes(new Status(online)));
            }
            default -> {
                byte[] message = fetch(box);
                boolean gone;
                synchronized (this) {
                    gone = !boxes.containsValue(box);
                }
                if (message == null) {
                    respond(exchange, gone ? 404 : 204, null, NONE);
                } else {
                    respond(exchange, 200, "application/cb", message);
                }
            }
        }
    }

    private synchronized byte[] fetch(Box box) throws InterruptedException {
        box.runningFetches++;
        try {
            long deadline = System.nanoTime() + LONG_POLL.toNanos();
            while (box.messages.isEmpty() && boxes.containsValue(box) && deadline - System.nanoTime() > 0) {
                wait(Math.max(1, (deadline - System.nanoTime()) / 1_000_000));
            }
            return box.messages.poll();
        } finally {
            box.runningFetches--;
            box.lastFetch = Instant.now();
        }
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- /updates/<name>

    private void updates(HttpExchange exchange) throws IOException {
        Path file = updatesFolder == null ? null
                : updatesFolder.resolve(exchange.getRequestURI().getPath().substring("/updates/".length())).normalize();
        if (file == null || !file.startsWith(updatesFolder) || !Files.isRegularFile(file) || !"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        respond(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "application/octet-stream",
                Files.readAllBytes(file));
    }

    private static String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
