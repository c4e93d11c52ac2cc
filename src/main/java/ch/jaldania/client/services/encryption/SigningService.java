/*
 * Signs outgoing data with the user's private key and checks signatures that claim to come from a
 * friend. sign always uses the strategy chosen from the private key at construction, and tags the
 * signature with that strategy's id and the logged-in user. verifySignature fetches the claimed
 * sender's public key through the supplied function and resolves the strategies named by the key
 * and by the signature independently. It then rebuilds the key and verifies, treating every
 * missing key, unknown strategy or runtime failure as an invalid signature with a warning rather
 * than an exception.
 */
package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.security.PrivateKey;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningService {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final PrivateKey privateKey;
    private final SigningStrategy defaultSigningStrategy;
    private final Function<UserInfo, Optional<PublicKey>> publicKeysSupplier;
    private final UserInfo loggedInUser;

    public SigningService(PrivateKey privateKey, Function<UserInfo, Optional<PublicKey>> publicKeysSupplier, UserInfo loggedInUser) {
        this.privateKey = privateKey;
        // The default strategy is derived from the private key, so the signatures produced always
        // match the kind of key held.
        this.defaultSigningStrategy = SigningStrategy.getBestWith(privateKey);
        this.publicKeysSupplier = publicKeysSupplier;
        this.loggedInUser = loggedInUser;
    }

    public Signature sign(byte[] data) {
        byte[] signature = defaultSigningStrategy.sign(data, privateKey);
        return new Signature(signature, defaultSigningStrategy.getId(), loggedInUser);
    }

    public boolean verifySignature(byte[] data, Signature signature) {
        // The public key is looked up by the user the signature names, so a signature is only
        // accepted if it verifies against the key stored for that user.
        Optional<PublicKey> optionalPublicKey = publicKeysSupplier.apply(signature.friend());
        if (optionalPublicKey.isEmpty()) { // not possible to check if we got the key from this friend
            log.warn("Cannot verify a message claimed to be from {} because no public key is stored for this friend; treating the signature as invalid.", signature.friend());
            return false;
        }
        PublicKey publicKey = optionalPublicKey.get();
        // Key and signature each carry their own strategy id; the key's id decides how the raw
        // bytes become a key, and the signature's id decides how verification runs.
        Optional<SigningStrategy> publicKeyStrategy = SigningStrategy.findById(publicKey.getSigningStrategyId());
        Optional<SigningStrategy> signatureStrategy = SigningStrategy.findById(signature.signingStrategyId());
        if (publicKeyStrategy.isEmpty() || signatureStrategy.isEmpty()) { // not a signing strategy this program version knows
            log.warn("Cannot verify a message claimed to be from {} because the signing strategy (key: {}, signature: {}) is unknown to this version; treating the signature as invalid.",
                    signature.friend(), (char) publicKey.getSigningStrategyId(), (char) signature.signingStrategyId());
            return false;
        }
        // Malformed key bytes or a verification error surface as RuntimeException and are turned
        // into false, so callers never see an exception from this method.
        try {
            java.security.PublicKey pk = publicKeyStrategy.get().buildPublicKey(publicKey.getRawPublicKey());
            return signatureStrategy.get().verify(data, signature.signatureBytes(), pk);
        } catch (RuntimeException exception) {
            log.warn("Failed to verify signature. Marking it as invalid.", exception);
            return false;
        }
    }

    @Override
    public String toString() {
        return "SigningService{" +
                "defaultSigningStrategy=" + defaultSigningStrategy +
                ", publicKeysStorage=" + publicKeysSupplier +
                ", loggedInUser=" + loggedInUser +
                '}';
    }

    public record Signature(byte[] signatureBytes, byte signingStrategyId, UserInfo friend) {

        /**
         * Placeholder signature with no bytes, strategy id 'n' and the null user object.
         */
        public static final Signature NULL_OBJECT = new Signature(new byte[0], (byte) 'n', UserInfo.NULL_OBJECT);

        @Deprecated
        public Signature() {
            this(new byte[0], (byte) 'n', UserInfo.NULL_OBJECT);
        }

        @Override
        public String toString() {
            // Prints only the byte count rather than the signature bytes themselves.
            return "Signature{" +
                    signatureBytes.length + " signatureBytes, " +
                    "signingStrategyId=" + signingStrategyId +
                    ", friend=" + friend +
                    '}';
        }
    }
}
