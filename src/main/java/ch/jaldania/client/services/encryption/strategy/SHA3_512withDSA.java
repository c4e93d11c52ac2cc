/*
 * Signs with 3072-bit DSA keys and SHA3-512 digests, under ID 116. Signing, verification and key
 * parsing go through the static helpers of SHA3_512withECDSA, which get this class's algorithm
 * names and logger, so only key generation is specific to DSA.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.lang.invoke.MethodHandles;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SigningStrategy implementation of DSA (3072-bit keys) with SHA3-512.
 */
public class SHA3_512withDSA implements SigningStrategy {
    private static final Logger logger                = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Stored with key data as the signing strategy id, so it must stay unique and unchanged.
     */
    static final         byte   ID                    = 116;
    private static final String SIGNING_ALGORITHM     = "SHA3-512withDSA";
    private static final String SIGNING_KEY_ALGORITHM = "DSA";

    @Override
    public KeyPair generateRandomPublicPrivateKeyPair() {
        try {
            var keyGen = KeyPairGenerator.getInstance(SIGNING_KEY_ALGORITHM);
            // Key size in bits; no explicit domain parameters are passed.
            keyGen.initialize(3072);
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey) {
        return SHA3_512withECDSA.sign(SIGNING_ALGORITHM, data, privateKey);
    }

    @Override
    public boolean verify(byte[] data, byte[] signature, PublicKey publicKey) {
        // Passes this class's logger, so failed verifications are logged under this class.
        return SHA3_512withECDSA.verifySignature(SIGNING_ALGORITHM, logger, data, signature, publicKey);
    }

    @Override
    public String getKeyAlgorithmName() {
        return SIGNING_KEY_ALGORITHM;
    }

    @Override
    public PublicKey buildPublicKey(byte[] rawPublicKey) {
        return SHA3_512withECDSA.buildPublicKey(SIGNING_KEY_ALGORITHM, rawPublicKey);
    }

    @Override
    public PrivateKey buildPrivateKey(byte[] rawPrivateKey) {
        return SHA3_512withECDSA.buildPrivateKey(SIGNING_KEY_ALGORITHM, rawPrivateKey);
    }
}
