/*
 * Implements SigningStrategy with ML-DSA at the ML-DSA-65 parameter set through the standard JCA
 * classes. Keys are generated with a strong SecureRandom, signatures are made with Signature, and
 * stored keys are rebuilt from their X.509 and PKCS#8 encodings through KeyFactory. Each method
 * gets fresh JCA instances, so an object holds no mutable state. Checked JCA exceptions become
 * unchecked ones: IllegalStateException when the algorithm is missing, IllegalArgumentException
 * for bad key bytes, and the private InternalSigningError while signing.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.lang.invoke.MethodHandles;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SigningStrategy implementation of the ML-DSA-65 signing algorithm.
 */
public class ML_DSA_65 implements SigningStrategy {
    private static final Logger                logger              = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * One-byte identifier that SigningStrategy.findById compares against to return a new instance
     * of this class.
     */
    static final         byte                  ID                  = 0x75;
    private static final String                SIGNING_ALGORITHM   = "ML-DSA";
    /**
     * Key algorithm name; it matches the "ML-DSA" that SigningStrategy.getBestWith checks on a
     * PrivateKey to choose this class.
     */
    static final         String                SIGNING_KEY_ALGORITHM = "ML-DSA";
    /**
     * Fixes the security level at key generation; signing and key rebuilding only name "ML-DSA"
     * and take the level from the key itself.
     */
    private static final NamedParameterSpec    PARAMETER_SET       = NamedParameterSpec.ML_DSA_65;


    @Override
    public KeyPair generateRandomPublicPrivateKeyPair() {
        try {
            // getInstanceStrong throws NoSuchAlgorithmException when no strong source is
            // configured, so the catch below covers that case as well as a missing ML-DSA
            // provider.
            var secureRandom = SecureRandom.getInstanceStrong();
            var keyGen = KeyPairGenerator.getInstance(SIGNING_ALGORITHM);
            keyGen.initialize(PARAMETER_SET, secureRandom);
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey) {
        try {
            var signing = Signature.getInstance(SIGNING_ALGORITHM);
            signing.initSign(privateKey);
            signing.update(data);
            return signing.sign();

        } catch (NoSuchAlgorithmException e) {
            // The message lists every Signature algorithm from all installed providers, minus
            // names containing NONE, MD plus a digit, SHA1, SHA plus three digits, 224, 256 or
            // 384.
            throw new InternalSigningError("Algorithm probably not supported, but would support algorithms like: "+
                                           Arrays.stream(Security.getProviders())
                                                 .flatMap(provider -> provider.getServices().stream())
                                                 .filter(service -> "Signature".equals(service.getType()))
                                                 .map(Provider.Service::getAlgorithm)
                                                 .filter(algorithm -> !algorithm.matches(".*(NONE|MD\\d|SHA(1|\\d\\d\\d)|224|256|384).*"))
                                                 .collect(Collectors.joining(", ")), e);
        } catch (InvalidKeyException e) {
            // initSign rejected the key; the message reports the key's own algorithm next to the
            // expected "ML-DSA".
            throw new InternalSigningError("PrivateKey algorithm ("+privateKey.getAlgorithm()+") does not match expected signing algorithm ("+SIGNING_KEY_ALGORITHM+")", e);
        } catch (SignatureException e) {
            throw new InternalSigningError(e);
        }
    }

    @Override
    public boolean verify(byte[] data, byte[] signature, PublicKey publicKey) {
        // Passes this class's algorithm name and logger to a shared static helper on
        // SHA3_512withECDSA, so verification is handled in one place.
        return SHA3_512withECDSA.verifySignature(SIGNING_ALGORITHM, logger, data, signature, publicKey);
    }


    @Override
    public String getKeyAlgorithmName() {
        return SIGNING_KEY_ALGORITHM;
    }

    @Override
    public PublicKey buildPublicKey(byte[] rawPublicKey) {
        try {
            var keyFactory = KeyFactory.getInstance(SIGNING_KEY_ALGORITHM);
            // Expects the X.509 SubjectPublicKeyInfo bytes, i.e. what PublicKey.getEncoded returns
            // for such a key; malformed bytes surface as IllegalArgumentException.
            return keyFactory.generatePublic(new X509EncodedKeySpec(rawPublicKey));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build public key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    @Override
    public PrivateKey buildPrivateKey(byte[] rawPrivateKey) {
        try {
            var keyFactory = KeyFactory.getInstance(SIGNING_KEY_ALGORITHM);
            // Expects PKCS#8 bytes as produced by PrivateKey.getEncoded; malformed bytes become
            // IllegalArgumentException, while a missing algorithm becomes IllegalStateException.
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(rawPrivateKey));
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build private key", e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }


    /**
     * Unchecked and private, so callers can only catch it as RuntimeException; it keeps the
     * original JCA exception as its cause.
     */
    private static class InternalSigningError extends RuntimeException {
        public InternalSigningError(Throwable cause) {
            super(cause);
        }
        public InternalSigningError(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
