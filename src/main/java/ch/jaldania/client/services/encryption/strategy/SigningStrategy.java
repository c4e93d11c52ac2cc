package ch.jaldania.client.services.encryption.strategy;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Optional;

/**
 * Offers digital signatures.
 * <p>
 * Each {@link SigningStrategy} is identified by a one-byte ID, so stored data can be matched with the strategy that
 * produced it.
 */
public interface SigningStrategy {

    static SigningStrategy getBest() {
        // New data is signed with SHA3_512withDSA, not with ML-DSA-65.
        return new SHA3_512withDSA();
    }


    static SigningStrategy getById(byte id) {
        return findById(id).orElseThrow(() -> new IllegalArgumentException("No signing strategy implemented with id "+id));
    }

    /**
     * The byte is stored with signed data, so each ID must stay unique and unchanged. Unknown IDs
     * give an empty result rather than an exception.
     */
    static Optional<SigningStrategy> findById(byte id) {
        if (id == SHA3_512withECDSA.ID) return Optional.of(new SHA3_512withECDSA());
        if (id == SHA3_512withDSA.ID) return Optional.of(new SHA3_512withDSA());
        if (id == ML_DSA_65.ID) return Optional.of(new ML_DSA_65());
        return Optional.empty();
    }

    static SigningStrategy getBestWith(PrivateKey key) {
        var algorithm = key.getAlgorithm();
        if ("EC".equals(algorithm)) return new SHA3_512withECDSA();
        if ("DSA".equals(algorithm)) return new SHA3_512withDSA();
        // Every key reporting "ML-DSA" is mapped to the 65 parameter set.
        if ("ML-DSA".equals(algorithm)) return new ML_DSA_65();
        throw new IllegalArgumentException("No signing strategy implemented for key algorithm "+algorithm);
    }


    /**
     * Generates a new set of random keys. Values for the public and private keys are therefore randomly created for one
     * specific {@link SigningStrategy} implementation.
     */
    KeyPair generateRandomPublicPrivateKeyPair();
    byte getId();
    byte[] sign         (byte[] data, PrivateKey privateKey);
    boolean verify      (byte[] data, byte[] signature, PublicKey publicKey);

    String getKeyAlgorithmName();
    PublicKey buildPublicKey(byte[] rawPublicKey);
    PrivateKey buildPrivateKey(byte[] rawPrivateKey);

}
