/*
 * Keeps one public key per friend id in memory, loaded from public-keys.json in the data folder
 * once at construction and rewritten whole after each change. Lookups, additions and removals are
 * synchronized on the instance, and store runs while that lock is held, so two writes never
 * interleave. The file is a JSON array of PublicKey objects, the same shape that read parses back.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Friends' public keys, kept in a JSON file in the data folder and written again on every change.
 */
@ApplicationScoped
public class PublicKeysStorage {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Path file;
    private final JsonService jsonService;
    /**
     * Keyed by the friend's id; a plain HashMap that only the instance lock guards.
     */
    private final Map<Long, PublicKey> publicKeysByFriend;

    @Inject
    public PublicKeysStorage(JaldaNiaPaths jaldaNiaPaths) {
        this.file = jaldaNiaPaths.getJaldaNiaFolder().resolve("public-keys.json");
        this.jsonService = JsonService.get();
        // Loaded before the object is handed out, so no lock is needed here.
        this.publicKeysByFriend = read(file, jsonService);
    }

    /**
     * A missing or unreadable file counts as no keys; they come again from the server and from friends.
     */
    private static Map<Long, PublicKey> read(Path file, JsonService jsonService) {
        Map<Long, PublicKey> publicKeys = new HashMap<>();
        if (Files.exists(file)) {
            try {
                // A file listing the same friend twice keeps the last entry, since put overwrites.
                // An empty result from the JSON service leaves the map empty.
                jsonService.fromJson(Files.readAllBytes(file), PublicKey[].class)
                        .ifPresent(stored -> Arrays.stream(stored).forEach(publicKey -> publicKeys.put(publicKey.getFriend().id(), publicKey)));
            } catch (IOException | JsonService.DeserializationFailedException e) {
                logger.warn("Unable to read the public keys of friends from " + file, e);
            }
        }
        return publicKeys;
    }

    public synchronized Optional<PublicKey> getFor(UserInfo friend) {
        return Optional.ofNullable(publicKeysByFriend.get(friend.id()));
    }

    /**
     * Not synchronized itself; the lock is taken in the overload it delegates to.
     */
    public void addIfDifferent(UserInfo friend, byte signingStrategyId, byte[] rawPublicKey) {
        addIfDifferent(new PublicKey(friend, signingStrategyId, rawPublicKey));
    }

    public synchronized void addIfDifferent(PublicKey publicKey) {
        PublicKey stored = publicKeysByFriend.get(publicKey.getFriend().id());
        // Replaces the entry when no key is stored yet, or when the stored record differs in its
        // friend details, signing strategy or key bytes. The key bytes are compared by content, so
        // receiving the same key again causes no disk write.
        if (stored == null
                || !stored.getFriend().equals(publicKey.getFriend())
                || stored.getSigningStrategyId() != publicKey.getSigningStrategyId()
                || !Arrays.equals(stored.getRawPublicKey(), publicKey.getRawPublicKey())) {
            publicKeysByFriend.put(publicKey.getFriend().id(), publicKey);
            store();
        }
    }

    public synchronized void remove(UserInfo friend) {
        // Only a friend that actually had a key triggers a write.
        if (publicKeysByFriend.remove(friend.id()) != null) {
            store();
        }
    }

    /**
     * A failed write is only logged: the keys stay in memory for this run.
     */
    private void store() {
        try {
            // Writes the map's values as one array, replacing the whole file each time.
            Files.write(file, jsonService.asBytes(publicKeysByFriend.values()));
        } catch (IOException e) {
            logger.error("Unable to store the public keys of friends to " + file, e);
        }
    }

    @Override
    public String toString() {
        return "PublicKeysStorage{" + file + '}';
    }
}
