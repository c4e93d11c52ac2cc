/*
 * Holds one user's ciphering data (a symmetric encryption key plus a signing key pair) and moves
 * it between memory and a password-encrypted JSON form. loadExisting looks for the encrypted bytes
 * on local disk, then through the server callback, then from friends, and decrypts them with a key
 * derived from the password and the mail. saveWithPassword re-encrypts under a new password and
 * writes the same bytes to disk, the server and each confirmed friend. The in-memory data then
 * feeds buildEncryptionService and buildSigningService, while checkPassword tests a password
 * against the last encrypted form loaded or saved.
 */
package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.helpers.MaybeResult;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.FriendInfo;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

public class CipheringDataService {

    private final JaldaNiaPaths jaldaNiaPaths;
    private final CipheringData cipheringData;
    /**
     * Last encrypted form loaded or written; volatile so a save on one thread is seen by
     * checkPassword on another, and null until one exists.
     */
    @Nullable
    private volatile EncryptedCipheringData encryptedCipheringData;
    private final JsonService jsonService;

    @VisibleForTesting
    CipheringDataService(JaldaNiaPaths jaldaNiaPaths, CipheringData cipheringData, @Nullable EncryptedCipheringData encryptedCipheringData) {
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.jsonService = JsonService.get();
        if (!cipheringData.isPublicPrivateKeyDefined()){
            SigningStrategy signingStrategy = SigningStrategy.getBest();
            cipheringData = new CipheringData(cipheringData.getEncryptionKey(), signingStrategy, signingStrategy.generateRandomPublicPrivateKeyPair());
            encryptedCipheringData = null;
        }
        this.cipheringData = cipheringData;
        this.encryptedCipheringData = encryptedCipheringData;
    }

    public static CipheringDataService draftNew(JaldaNiaPaths jaldaNiaPaths) {
        SigningStrategy signingStrategy = SigningStrategy.getBest();
        return draftNew(jaldaNiaPaths, () -> new CipheringData(generateRandomKey(), signingStrategy, signingStrategy.generateRandomPublicPrivateKeyPair()));
    }

    /**
     * The supplier is called exactly once; no encrypted form exists yet, so nothing is written
     * until saveWithPassword runs.
     */
    public static CipheringDataService draftNew(JaldaNiaPaths jaldaNiaPaths, Supplier<CipheringData> keySupplier) {
        return new CipheringDataService(jaldaNiaPaths, keySupplier.get(), null);
    }

    private static SecretKey generateRandomKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256); // 256-bit AES key
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate encryption algorithm", e);
        }
    }

    public static MaybeResult<CipheringDataService, AuthenticationFailedException> loadExisting(
            JaldaNiaPaths jaldaNiaPaths, JsonService jsonService, char[] password, String mail,
            Supplier<Optional<byte[]>> cipheringDataFromServerFetcher) {
        // Sources are tried in order: local disk, server, friends. Only bytes that came from a
        // remote source are written back to disk, so the next login finds them locally.
        Optional<byte[]> storedCypheringData = readFromLocalDisk(jaldaNiaPaths, mail);
        if (storedCypheringData.isEmpty()) {
            storedCypheringData = readFromJaldaNiaServer(cipheringDataFromServerFetcher);
            if (storedCypheringData.isEmpty()) {
                storedCypheringData = readFromFriendsComputer();
            }
            storedCypheringData.ifPresent(bytes -> storeToLocalDisk(jaldaNiaPaths, mail, bytes));
        }
        if (storedCypheringData.isEmpty()) {
            return MaybeResult.failed(new NoCipheringDataAvailableException());
        }
        // orElseThrow makes unparsable stored bytes fail with an exception rather than as a failed
        // result; only a wrong password or missing data yields a failed result.
        EncryptedCipheringData encryptedCipheringData = jsonService.fromJson(storedCypheringData.get(), EncryptedCipheringData.class).orElseThrow();
        byte[] decrypted;
        try {
            decrypted = decrypt(encryptedCipheringData, password, mail);
        } catch (DecryptionStrategy.WrongPasswordException e) {
            return MaybeResult.failed(new AuthenticationFailedException(e));
        }
        CipheringData cipheringData = jsonService.fromJson(decrypted, CipheringData.class).orElseThrow();
        return MaybeResult.success(new CipheringDataService(jaldaNiaPaths, cipheringData, encryptedCipheringData));
    }

    @VisibleForTesting
    static byte[] decrypt(EncryptedCipheringData encryptedCipheringData, char[] password, String mail) throws DecryptionStrategy.WrongPasswordException {
        // The strategy is chosen by the id stored with the data, not the current best, so data
        // saved under an older strategy still decrypts. The hash of the mail is combined with the
        // password to derive the key, so the same password gives a different key for another mail.
        DecryptionStrategy decryptionStrategy = DecryptionStrategy.getById(encryptedCipheringData.getEncryptionType());
        byte[] hash = decryptionStrategy.createHash(mail);
        EncryptionStrategy.EncryptedData encryptedData = encryptedDataFromByteArray(decryptionStrategy, encryptedCipheringData.getData());
        return decryptionStrategy.decrypt(encryptedData.iv(), encryptedData.encryptedData(),
                decryptionStrategy.createKey(password, hash));
    }

    private static Optional<byte[]> readFromLocalDisk(JaldaNiaPaths jaldaNiaPaths, String mail) {
        Path file = getLocalFile(jaldaNiaPaths, mail);
        try {
            // Any IOException, including a missing file, reads as no data. Permissions are
            // tightened again on each successful read.
            byte[] cipheringData = Files.readAllBytes(file);
            JaldaNiaPaths.restrictToOwner(file);
            return Optional.of(cipheringData);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static Optional<byte[]> readFromJaldaNiaServer(Supplier<Optional<byte[]>> cipheringDataFromServerFetcher) {
        return cipheringDataFromServerFetcher.get();
    }

    private static Optional<byte[]> readFromFriendsComputer() {
        // TODO implement loading ciphering data from friends
        return Optional.empty();
    }

    public EncryptionService buildEncryptionService() {
        return new EncryptionService(cipheringData.getEncryptionKey(), EncryptionStrategy.getBest());
    }

    public SigningService buildSigningService(UserInfo loggedInUser, Function<UserInfo, Optional<PublicKey>> publicKeysSupplier) {
        return new SigningService(cipheringData.getPrivateKey(), publicKeysSupplier, loggedInUser);
    }

    /**
     * The local write goes first and throws a RuntimeException on failure, so in that case neither
     * the server nor any friend is sent the new bytes. Server and friends also receive the signing
     * strategy id and raw public key next to the encrypted blob.
     */
    public void saveWithPassword(String mail, char[] newPassword, Supplier<List<FriendInfo>> confirmedFriendsFetcher,
                                 CipheringDataToFriendStoring friendsForceMessageSender,
                                 CipheringDataToServerStoring cipheringDataToServerStoring) {
        byte[] bytes = getEncryptedCypheringDataBytes(mail, newPassword);
        storeToLocalDisk(jaldaNiaPaths, mail, bytes);
        cipheringDataToServerStoring.store(bytes, cipheringData.getSigningStrategyId(), cipheringData.getRawPublicKey());
        storeOnFriendsComputer(bytes, confirmedFriendsFetcher, friendsForceMessageSender);
    }

    @TestOnly
    public void saveWithPasswordLocallyOnly(String mail, char[] newPassword) {
        byte[] bytes = getEncryptedCypheringDataBytes(mail, newPassword);
        storeToLocalDisk(jaldaNiaPaths, mail, bytes);
    }

    private byte[] getEncryptedCypheringDataBytes(String mail, char[] newPassword) {
        // Serialises the plain ciphering data, encrypts it with a key from the new password and
        // mail, and records the strategy id so decrypt can pick the matching strategy. Storing the
        // result in the field makes checkPassword test against the new password from now on.
        byte[] unencrypted = jsonService.asBytes(cipheringData);
        EncryptionStrategy encryptionStrategy = EncryptionStrategy.getBest();
        byte[] encryptedData = encryptedDataToByteArray(encryptionStrategy.encrypt(unencrypted,
                encryptionStrategy.createKey(newPassword, encryptionStrategy.createHash(mail))));
        EncryptedCipheringData encryptedCipheringData = new EncryptedCipheringData(encryptedData, encryptionStrategy.getId());
        this.encryptedCipheringData = encryptedCipheringData;
        return jsonService.asBytes(encryptedCipheringData);
    }

    /**
     * Layout is IV followed directly by ciphertext, with no length prefix; the reader relies on
     * the strategy's fixed IV length to split them.
     */
    private static byte[] encryptedDataToByteArray(EncryptionStrategy.EncryptedData encryptedData) {
        byte[] iv = encryptedData.iv();
        byte[] data = encryptedData.encryptedData();
        byte[] joined = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, joined, 0, iv.length);
        System.arraycopy(data, 0, joined, iv.length, data.length);
        return joined;
    }

    private static EncryptionStrategy.EncryptedData encryptedDataFromByteArray(DecryptionStrategy decryptionStrategy, byte[] encryptedData) {
        // With an IV length of 12 and a 60-byte blob, bytes 0 to 11 become the IV and bytes 12 to
        // 59 the ciphertext.
        int ivLength = decryptionStrategy.getInitializationVectorLength();
        byte[] iv = Arrays.copyOfRange(encryptedData, 0, ivLength);
        byte[] data = Arrays.copyOfRange(encryptedData, ivLength, encryptedData.length);
        return new EncryptionStrategy.EncryptedData(iv, data);
    }

    private static void storeToLocalDisk(JaldaNiaPaths jaldaNiaPaths, String mail, byte[] cipheringData) {
        Path file = getLocalFile(jaldaNiaPaths, mail);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, cipheringData);
            JaldaNiaPaths.restrictToOwner(file);
        } catch (IOException e) {
            throw new RuntimeException("Could not save ciphering data to " + file, e);
        }
    }

    private void storeOnFriendsComputer(byte[] encryptedCipheringData, Supplier<List<FriendInfo>> confirmedFriendsFetcher,
                                        CipheringDataToFriendStoring friendsForceMessageSender) {
        // The friend list is fetched once per save, and each confirmed friend gets the same bytes
        // in turn; an exception from the sender stops the remaining sends.
        confirmedFriendsFetcher.get().forEach(friend ->
                friendsForceMessageSender.store(encryptedCipheringData, cipheringData.getSigningStrategyId(), cipheringData.getRawPublicKey(), friend.toUserInfo()));
    }

    /**
     * Checks by attempting a full decryption of the stored form; only a wrong-password failure
     * returns false, and a null encrypted form throws NullPointerException.
     */
    public boolean checkPassword(String mail, char[] password) {
        try {
            decrypt(Objects.requireNonNull(encryptedCipheringData), password, mail);
            return true;
        } catch (DecryptionStrategy.WrongPasswordException e) {
            return false;
        }
    }

    @TestOnly
    CipheringData getCipheringData() {
        return cipheringData;
    }

    @VisibleForTesting
    static Path getLocalFile(JaldaNiaPaths jaldaNiaPaths, String mail) {
        String mailWithoutStrangeCharacters = mail.replaceAll("[<>:\"|?*/\\\\]", "_"); // Not complete, but OK for now
        return jaldaNiaPaths.getJaldaNiaFolder().resolve("ciphering-data-" + mailWithoutStrangeCharacters + ".bin");
    }

    @Override
    public String toString() {
        return "CipheringDataService{" +
                "jaldaNiaPaths=" + jaldaNiaPaths +
                ", current=" + cipheringData +
                ", jsonService=" + jsonService +
                '}';
    }

    /**
     * Callback that delivers the encrypted data with the signing strategy id and public key to one
     * friend.
     */
    @FunctionalInterface public interface CipheringDataToFriendStoring {
        void store(byte[] encryptedCipheringData, byte strategyId, byte[] publicKeyBytes, UserInfo friend);
    }

    /**
     * Callback that uploads the encrypted data with the signing strategy id and public key to the
     * server.
     */
    @FunctionalInterface public interface CipheringDataToServerStoring {
        void store(byte[] encryptedCipheringData, byte strategyId, byte[] publicKeyBytes);
    }

    public static class AuthenticationFailedException extends Exception {
        public AuthenticationFailedException(Throwable cause) {
            super(cause);
        }

        protected AuthenticationFailedException(String message) {
            super(message);
        }
    }

    /**
     * Extends AuthenticationFailedException, so callers that handle a failed login also receive
     * the case where no data was found anywhere.
     */
    public static class NoCipheringDataAvailableException extends AuthenticationFailedException {
        public NoCipheringDataAvailableException() {
            super("no ciphering data available");
        }
    }
}
