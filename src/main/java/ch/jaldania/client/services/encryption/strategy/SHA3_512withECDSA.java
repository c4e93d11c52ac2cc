/*
 * Signs with ECDSA on secp521r1 keys and SHA3-512 digests, under ID 115. It also holds static
 * sign, verify and key-parsing helpers that take the algorithm names as arguments, and
 * SHA3_512withDSA reuses them. A missing algorithm always becomes IllegalStateException, while bad
 * input gives false on verify, IllegalArgumentException on key parsing and IllegalStateException
 * on signing.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.lang.invoke.MethodHandles;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SigningStrategy implementation of ECDSA on the curve secp521r1 with SHA3-512. Its static helpers serve the other
 * strategies too.
 */
public class SHA3_512withECDSA implements SigningStrategy {
    private static final Logger logger                = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Stored with key data as the signing strategy id, so it must stay unique and unchanged.
     */
    static final         byte   ID                    = 115;
    private static final String SIGNING_ALGORITHM     = "SHA3-512withECDSA";
    private static final String SIGNING_KEY_ALGORITHM = "EC";

    @Override
    public KeyPair generateRandomPublicPrivateKeyPair() {
        try {
            var keyGen = KeyPairGenerator.getInstance(SIGNING_KEY_ALGORITHM);
            // A named curve; the generated keys encode as X.509 and PKCS#8, which buildPublicKey
            // and buildPrivateKey accept back.
            keyGen.initialize(new ECGenParameterSpec("secp521r1"));
            return keyGen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey) {
        return sign(SIGNING_ALGORITHM, data, privateKey);
    }

    @Override
    public boolean verify(byte[] data, byte[] signature, PublicKey publicKey) {
        return verifySignature(SIGNING_ALGORITHM, logger, data, signature, publicKey);
    }

    @Override
    public String getKeyAlgorithmName() {
        return SIGNING_KEY_ALGORITHM;
    }

    @Override
    public PublicKey buildPublicKey(byte[] rawPublicKey) {
        return buildPublicKey(SIGNING_KEY_ALGORITHM, rawPublicKey);
    }

    @Override
    public PrivateKey buildPrivateKey(byte[] rawPrivateKey) {
        return buildPrivateKey(SIGNING_KEY_ALGORITHM, rawPrivateKey);
    }

    /**
     * Creates a fresh Signature on each call, so calls share no signing state.
     */
    static byte[] sign(String algorithm, byte[] data, PrivateKey privateKey) {
        try {
            var signing = Signature.getInstance(algorithm);
            signing.initSign(privateKey);
            signing.update(data);
            return signing.sign();
        } catch (GeneralSecurityException e) {
            // Any failure, including a private key of the wrong type, surfaces as
            // IllegalStateException naming both algorithms.
            throw new IllegalStateException("Could not sign with " + algorithm + " and a " + privateKey.getAlgorithm() + " key", e);
        }
    }

    /**
     * A key or signature that does not fit is logged and gives false; only a missing algorithm throws.
     */
    public static boolean verifySignature(String algorithm, Logger logger, byte[] data, byte[] signature, PublicKey publicKey) {
        // Takes the logger from the caller, so the warning names the strategy that did the
        // verifying.
        try {
            var verifying = Signature.getInstance(algorithm);
            verifying.initVerify(publicKey);
            verifying.update(data);
            return verifying.verify(signature);
        } catch (InvalidKeyException | SignatureException e) {
            // Logs only the exception text, not its stack trace; the caller sees false, the same
            // as for a signature that does not match.
            logger.warn("Could not verify {} signature, treating it as invalid: {}", algorithm, e.toString());
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    /**
     * Expects X.509 encoding; malformed bytes give IllegalArgumentException.
     */
    static PublicKey buildPublicKey(String keyAlgorithm, byte[] rawPublicKey) {
        try {
            // X.509 is the encoding that getEncoded returns for EC and DSA public keys, so stored
            // raw keys parse back.
            return KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(rawPublicKey));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    /**
     * Expects PKCS#8 encoding; malformed bytes give IllegalArgumentException.
     */
    static PrivateKey buildPrivateKey(String keyAlgorithm, byte[] rawPrivateKey) {
        try {
            // PKCS#8 is the encoding that getEncoded returns for these private keys, which
            // CipheringData stores.
            return KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(rawPrivateKey));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build private key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }
}
