/*
 * Holds the user's AES key and an optional signing key pair, and defines how they turn into JSON
 * and back. Jackson writes the annotated package-private getters as encryptionKey,
 * signingStrategyId, publicKey and privateKey, and fromJson rebuilds the keys from those same
 * names, so both sides must be changed together. When read from JSON, the strategy and the key
 * pair are either both set or both null.
 */
package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.SigningStrategy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.Nullable;

/**
 * The user's secrets: the key their backups are encrypted with and the key pair they sign with. In JSON the keys are
 * their encoded bytes; ciphering data written before key pairs existed has none.
 */
public class CipheringData {

    private final SecretKey encryptionKey;
    @Nullable private final SigningStrategy signingStrategy;
    @Nullable private final KeyPair keyPair;

    public CipheringData(SecretKey encryptionKey, @Nullable SigningStrategy signingStrategy, @Nullable KeyPair keyPair) {
        this.encryptionKey = encryptionKey;
        this.signingStrategy = signingStrategy;
        this.keyPair = keyPair;
    }

    @JsonCreator
    static CipheringData fromJson(@JsonProperty("encryptionKey") byte[] encryptionKey,
                                  @JsonProperty("signingStrategyId") @Nullable Byte signingStrategyId,
                                  @JsonProperty("publicKey") @Nullable byte[] publicKey,
                                  @JsonProperty("privateKey") @Nullable byte[] privateKey) {
        SecretKey key = new SecretKeySpec(encryptionKey, "AES");
        // All three signing fields are needed; with any one missing, the data loads without a key
        // pair instead of failing.
        if (signingStrategyId == null || publicKey == null || privateKey == null) {
            return new CipheringData(key, null, null);
        }
        SigningStrategy signingStrategy = SigningStrategy.getById(signingStrategyId);
        // The strategy parses the bytes as X.509 for the public key and PKCS#8 for the private
        // one, matching what getEncoded produces when writing.
        return new CipheringData(key, signingStrategy, new KeyPair(signingStrategy.buildPublicKey(publicKey), signingStrategy.buildPrivateKey(privateKey)));
    }

    @JsonIgnore
    public SecretKey getEncryptionKey() {
        return encryptionKey;
    }

    @JsonProperty("encryptionKey")
    byte[] getRawEncryptionKey() {
        return encryptionKey.getEncoded();
    }

    @JsonIgnore
    public boolean isPublicPrivateKeyDefined() {
        // Callers check this before getPrivateKey or getSigningStrategyId, which dereference the
        // nullable fields.
        return signingStrategy != null && keyPair != null;
    }

    @JsonIgnore
    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    @JsonProperty("privateKey")
    @Nullable byte[] getRawPrivateKey() {
        return keyPair == null ? null : keyPair.getPrivate().getEncoded();
    }

    @JsonProperty("publicKey")
    public byte[] getRawPublicKey() {
        return keyPair == null ? null : keyPair.getPublic().getEncoded();
    }

    @JsonProperty("signingStrategyId")
    @Nullable Byte getSigningStrategyIdIfDefined() {
        return signingStrategy == null ? null : signingStrategy.getId();
    }

    @JsonIgnore
    public byte getSigningStrategyId() {
        return signingStrategy.getId();
    }

    @Override
    public String toString() {
        // Prints only the strategy id and whether a key pair exists, never key bytes.
        return "CipheringData{" +
                "signingStrategyId=" + getSigningStrategyIdIfDefined() +
                ", publicPrivateKeyDefined=" + isPublicPrivateKeyDefined() +
                '}';
    }
}
