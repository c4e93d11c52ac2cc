/*
 * Produces and checks the strings carried in the four header fields named here, each holding a
 * signature over a UTF-8 payload that begins with a prefix naming its purpose and includes the
 * recipient's id. Polls carry a timestamp and a random nonce; the checker limits clock skew and
 * keeps seen nonces in a map to refuse replays. Pings are challenge and response: the caller sends
 * its id and a nonce, the friend signs them, and the caller checks the proof against the nonce it
 * kept. Push receipts sign a SHA-256 hash of the delivered bytes.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and verifies the signed headers that authenticate polling, pings and push receipts between peers.
 */
public class PeerAuthentication  {

  public static final String POLL_AUTHORIZATION_HEADER = "Crow-Poll-Authorization";
  public static final String PING_CHALLENGE_HEADER = "Crow-Ping-Challenge";
  public static final String PING_PROOF_HEADER = "Crow-Ping-Proof";
  public static final String PUSH_RECEIPT_HEADER = "Crow-Push-Receipt";

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Timestamps are accepted up to 5 minutes either side of now; the same span sets how long used
   * nonces are remembered.
   */
  private static final Duration MAX_CLOCK_DIFFERENCE = Duration.ofMinutes(5);
  /**
   * 16 random bytes become 22 URL-safe base64 characters without padding, so a nonce never
   * contains the '.' used as field separator.
   */
  private static final int NONCE_BYTES = 16;

  private static final SecureRandom secureRandom = new SecureRandom();
  private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder base64Decoder = Base64.getUrlDecoder();


  private final SigningService signingService;
  private final FriendService friendService;
  private final LoggedInUser loggedInUser;
  /**
   * Maps "pollerId:nonce" to the instant after which that nonce's timestamp can no longer pass the
   * clock check.
   */
  private final ConcurrentHashMap<String, Instant> usedNoncesUntil = new ConcurrentHashMap<>();


  public PeerAuthentication (SigningService signingService, FriendService friendService, LoggedInUser loggedInUser) {
    this.signingService = signingService;
    this.friendService = friendService;
    this.loggedInUser = loggedInUser;
  }


  public String createPollAuthorization (long recipientId) {
    return createPollAuthorization(recipientId, Instant.now());
  }

  @VisibleForTesting String createPollAuthorization (long recipientId, Instant timestamp) {
    String nonce = createNonce();

    // Header is "millis.nonce.strategyId.base64sig". The payload puts the recipient first and this
    // user as poller, matching how the recipient rebuilds it in isPollAuthorized.
    return timestamp.toEpochMilli() + "." + nonce + "." + sign(pollData(recipientId, loggedInUser.getId(), timestamp.toEpochMilli(), nonce));
  }

  public boolean isPollAuthorized (long pollerId, @Nullable String header) {
    return isPollAuthorized(pollerId, header, Instant.now());
  }

  @VisibleForTesting boolean isPollAuthorized (long pollerId, @Nullable String header, Instant now) {
    Optional<FriendInfo> poller = this.findConfirmedFriend(pollerId);
    if (poller.isEmpty()) {
      logger.warn("Rejected polling from {} because it is not a confirmed friend", pollerId);
      return false;
    }

    if (header == null) {
      logger.warn("Rejected polling from {} because it sent no {} header", poller.get(), POLL_AUTHORIZATION_HEADER);
      return false;
    }

    // Limit 3 keeps the signature's own '.' inside the third field.
    String[] fields = header.split("\\.", 3);
    if (fields.length != 3) {
      logger.warn("Rejected polling from {} because its {} header is malformed", poller.get(), POLL_AUTHORIZATION_HEADER);
      return false;
    }

    long timestampMillis;
    try {
      timestampMillis = Long.parseLong(fields[0]);
    } catch (NumberFormatException e) {
      logger.warn("Rejected polling from {} because its {} header is malformed", poller.get(), POLL_AUTHORIZATION_HEADER);
      return false;
    }
    String nonce = fields[1];
    Instant timestamp = Instant.ofEpochMilli(timestampMillis);

    // Bounds are inclusive: at now 12:00:00 a timestamp of 11:55:00 passes and 11:54:59.999 fails.
    if (timestamp.isBefore(now.minus(MAX_CLOCK_DIFFERENCE)) || timestamp.isAfter(now.plus(MAX_CLOCK_DIFFERENCE))) {
      logger.warn("Rejected polling from {} because its timestamp {} differs too much from now", poller.get(), timestamp);
      return false;
    }

    // The payload is rebuilt from this side's view: this user is the recipient, the friend the
    // poller.
    if (!this.isValidSignature(pollData(this.loggedInUser.getId(), pollerId, timestampMillis, nonce), fields[2], poller.get().toUserInfo())) {
      logger.warn("Rejected polling from {} because the signature is invalid", poller.get());
      return false;
    }

    // forget nonces whose timestamps can no longer pass the clock check
    this.usedNoncesUntil.values().removeIf(usedUntil -> usedUntil.isBefore(now));

    // Nonces are recorded only after the signature verified. Example: timestamp 12:00 is kept
    // until 12:05; after that the same header fails the clock check, so removing the entry above
    // cannot let a replay through.
    if (this.usedNoncesUntil.putIfAbsent(pollerId + ":" + nonce, timestamp.plus(MAX_CLOCK_DIFFERENCE)) != null) {
      logger.warn("Rejected polling from {} because its nonce was already used", poller.get());
      return false;
    }

    return true;
  }

  public PingChallenge createPingChallenge () {
    String nonce = createNonce();

    // headerValue goes to the friend; the caller keeps nonce to check the proof later.
    return new PingChallenge(this.loggedInUser.getId() + "." + nonce, nonce);
  }

  public Optional<String> provePing (@Nullable String challengeHeader) {
    if (challengeHeader == null) return Optional.empty();

    // Limit 2 keeps any further dots in the nonce field. A header without a dot parses to one
    // field and is rejected by the length check below.
    String[] fields = challengeHeader.split("\\.", 2);

    long callerId;
    try {
      callerId = Long.parseLong(fields[0]);
    } catch (NumberFormatException e) {
      return Optional.empty();
    }
    if (fields.length != 2) return Optional.empty();
    if (this.findConfirmedFriend(callerId).isEmpty()) return Optional.empty();

    // Signs with this user as recipient and the challenger as caller, the order isValidPingProof
    // rebuilds on the other side.
    return Optional.of(sign(pingData(this.loggedInUser.getId(), callerId, fields[1])));
  }

  public boolean isValidPingProof (UserInfo friend, PingChallenge challenge, @Nullable String proofHeader) {
    if (proofHeader == null) {
      logger.warn("Rejected ping answer claimed to be from {} because it sent no {} header", friend, PING_PROOF_HEADER);
      return false;
    }

    // The proof must bind the friend's id, this user's id and the nonce issued in the challenge,
    // so a proof made for another challenge or peer fails.
    if (!isValidSignature(pingData(friend.id(), this.loggedInUser.getId(), challenge.nonce()), proofHeader, friend)) {
      logger.warn("Rejected ping answer claimed to be from {} because the proof is invalid", friend);
      return false;
    }

    return true;
  }

  public String createPushReceipt (byte[] message) {
    // The receiver signs its own id with the hash of the bytes it got; the sender checks it in
    // isValidPushReceipt using the friend's id.
    return sign(pushReceiptData(this.loggedInUser.getId(), message));
  }

  public boolean isValidPushReceipt (UserInfo friend, byte[] message, @Nullable String receiptHeader) {
    if (receiptHeader == null) {
      logger.warn("Rejected push receipt claimed to be from {} because it sent no {} header", friend, PUSH_RECEIPT_HEADER);
      return false;
    }

    if (!isValidSignature(pushReceiptData(friend.id(), message), receiptHeader, friend)) {
      logger.warn("Rejected push receipt claimed to be from {} because its signature is invalid", friend);
      return false;
    }

    return true;
  }

  private Optional<FriendInfo> findConfirmedFriend (long friendId) {
    return this.friendService.getConfirmedFriends().stream().filter(friend -> friend.id() == friendId).findAny();
  }

  private static String createNonce () {
    byte[] nonce = new byte[NONCE_BYTES];
    secureRandom.nextBytes(nonce);

    return base64Encoder.encodeToString(nonce);
  }

  private String sign (byte[] data) {
    SigningService.Signature signature = this.signingService.sign(data);

    return signature.signingStrategyId() + "." + base64Encoder.encodeToString(signature.signatureBytes());
  }

  private boolean isValidSignature (byte[] data, String encodedSignature, UserInfo signer) {
    // Without a limit, a value with more than one dot gives more than two fields and is rejected.
    String[] fields = encodedSignature.split("\\.");
    if (fields.length != 2) return false;

    SigningService.Signature signature;
    try {
      signature = new SigningService.Signature(base64Decoder.decode(fields[1]), Byte.parseByte(fields[0]), signer);
    } catch (IllegalArgumentException e) {
      return false;
    }

    return this.signingService.verifySignature(data, signature);
  }

  private static byte[] pollData (long recipientId, long pollerId, long timestampMillis, String nonce) {
    return ("crow-backup-poll:" + recipientId + ":" + pollerId + ":" + timestampMillis + ":" + nonce).getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] pingData (long recipientId, long callerId, String nonce) {
    return ("crow-backup-ping:" + recipientId + ":" + callerId + ":" + nonce).getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] pushReceiptData (long recipientId, byte[] message) {
    return ("crow-backup-push-receipt:" + recipientId + ":" + base64Encoder.encodeToString(sha256(message))).getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] sha256 (byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is treated as a broken environment
      // rather than bad input.
      throw new IllegalStateException(e);
    }
  }


  @Override public String toString () {
    // Shows only how many nonces are remembered, not the nonces themselves.
    return "PeerAuthentication{loggedInUser=" + this.loggedInUser + ", usedPollNonces=" + this.usedNoncesUntil.size() + "}";
  }


  /**
   * headerValue is sent in the challenge header; nonce is kept locally for checking the proof.
   */
  public record PingChallenge(String headerValue, String nonce) {}


}
