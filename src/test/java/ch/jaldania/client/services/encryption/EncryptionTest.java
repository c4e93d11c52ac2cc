/*
 * Checks the ciphering data of two users, drafted once for the class. Stream encryption must
 * round-trip only with the same key, and signatures must verify only against the signer's
 * published key and the data that was signed. Ciphering data saved under a password must load only
 * with that password, and when the local file is gone it is taken from bytes the server supplies.
 * Alice and Bob save under different mail addresses, so each test uses its own file in the shared
 * folder.
 */
package ch.jaldania.client.services.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionTest {
    private static final UserInfo alice = new UserInfo(1, "alice@example.org");
    @TempDir
    static Path folder;
    static JaldaNiaPaths paths;
    static CipheringDataService aliceData;
    static CipheringDataService bobData;

    @BeforeAll
    static void draftCipheringData() {
        System.setProperty("jaldania.folder", folder.toString());
        paths = new JaldaNiaPaths();
        aliceData = CipheringDataService.draftNew(paths);
        bobData = CipheringDataService.draftNew(paths);
    }

    @Test
    void streamDecryptsOnlyWithItsKey() throws IOException {
        byte[] plain = new byte[200_000];
        // A fixed seed makes the data the same on every run.
        new Random(1).nextBytes(plain);
        EncryptionService encryptionService = aliceData.buildEncryptionService();

        // The result carries the strategy, the IV and the encrypted stream; the ciphertext is read
        // out once so it can be fed to both decryptions.
        var encrypted = encryptionService.encrypt(() -> new ByteArrayInputStream(plain));
        byte[] cipherText = encrypted.encryptedData().readAllBytes();

        assertArrayEquals(plain, encryptionService.decrypt(encrypted.encryptionStrategy(), encrypted.iv(), new ByteArrayInputStream(cipherText)).readAllBytes());
        // With the wrong key, the failure shows up as an IOException while the stream is read.
        assertThrows(IOException.class, () -> bobData.buildEncryptionService()
                .decrypt(encrypted.encryptionStrategy(), encrypted.iv(), new ByteArrayInputStream(cipherText)).readAllBytes());
    }

    @Test
    void signatureHoldsOnlyForTheSignersKeyAndData() {
        byte[] data = "message".getBytes();
        var aliceKey = new PublicKey(alice, aliceData.getCipheringData().getSigningStrategyId(), aliceData.getCipheringData().getRawPublicKey());
        // Bob's public key presented as Alice's; a signature by Alice must not verify against it.
        var bobKeyClaimedForAlice = new PublicKey(alice, bobData.getCipheringData().getSigningStrategyId(), bobData.getCipheringData().getRawPublicKey());
        // Signing needs no key lookup; the lookup passed in only serves verification.
        SigningService.Signature signature = aliceData.buildSigningService(alice, user -> Optional.empty()).sign(data);

        assertTrue(aliceData.buildSigningService(alice, user -> Optional.of(aliceKey)).verifySignature(data, signature));
        assertFalse(aliceData.buildSigningService(alice, user -> Optional.of(aliceKey)).verifySignature("other".getBytes(), signature));
        assertFalse(aliceData.buildSigningService(alice, user -> Optional.of(bobKeyClaimedForAlice)).verifySignature(data, signature));
        // When no key is known for the signer, verification fails.
        assertFalse(aliceData.buildSigningService(alice, user -> Optional.empty()).verifySignature(data, signature));
    }

    @Test
    void savedCipheringDataLoadsOnlyWithThePassword() throws Exception {
        aliceData.saveWithPasswordLocallyOnly(alice.mail(), "secret".toCharArray());

        // Optional::empty stands for a server that has no ciphering data for the user.
        var loaded = CipheringDataService.loadExisting(paths, JsonService.get(), "secret".toCharArray(), alice.mail(), Optional::empty).getOrThrow();
        assertArrayEquals(aliceData.getCipheringData().getRawPublicKey(), loaded.getCipheringData().getRawPublicKey());
        assertTrue(loaded.checkPassword(alice.mail(), "secret".toCharArray()));
        assertFalse(loaded.checkPassword(alice.mail(), "wrong".toCharArray()));
        // A wrong password fails authentication.
        assertThrows(CipheringDataService.AuthenticationFailedException.class, () -> CipheringDataService
                .loadExisting(paths, JsonService.get(), "wrong".toCharArray(), alice.mail(), Optional::empty).getOrThrow());
        // An address with no saved file, and nothing from the server, gives
        // NoCipheringDataAvailableException.
        assertThrows(CipheringDataService.NoCipheringDataAvailableException.class, () -> CipheringDataService
                .loadExisting(paths, JsonService.get(), "secret".toCharArray(), "nobody@example.org", Optional::empty).getOrThrow());
    }

    @Test
    void cipheringDataMissingOnDiskComesFromTheServerAndIsKept() throws Exception {
        bobData.saveWithPasswordLocallyOnly("bob@example.org", "secret".toCharArray());
        Path file = CipheringDataService.getLocalFile(paths, "bob@example.org");
        byte[] saved = Files.readAllBytes(file);
        // Deletes the local copy so the data can only come from the server supplier.
        Files.delete(file);

        CipheringDataService.loadExisting(paths, JsonService.get(), "secret".toCharArray(), "bob@example.org", () -> Optional.of(saved)).getOrThrow();
        // Loading must write the server's bytes back to the local file unchanged.
        assertArrayEquals(saved, Files.readAllBytes(file));
        // Now the local file exists, so the supplier must not be called; it throws if it is.
        CipheringDataService.loadExisting(paths, JsonService.get(), "secret".toCharArray(), "bob@example.org", () -> {
            throw new AssertionError("the server was asked although the data folder holds the data");
        }).getOrThrow();
    }
}
