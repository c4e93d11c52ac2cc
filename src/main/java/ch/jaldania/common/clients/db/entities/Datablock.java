package ch.jaldania.common.clients.db.entities;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

/**
 * A piece of an encrypted file, named by the SHA-256 hash of its data and stored at a friend under
 * {@code d_<first two hex digits of the hash>/<hash in hex>}.
 */
public class Datablock {

    private static final String FOLDER_PREFIX = "d_";
    private static final HexFormat HEX = HexFormat.of();

    private final byte[] hash;
    private final byte[] data;

    @Deprecated
    public Datablock() {
        this(new byte[0], new byte[0]);
    }

    public Datablock(byte[] hash, byte[] data) {
        this.hash = hash;
        this.data = data;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte[] getData() {
        return data;
    }

    public Path getFilepath() {
        return filepathFromHash(hash);
    }

    public static byte[] calculateHash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate hash algorithm", e);
        }
    }

    public static Path filepathFromHash(byte[] hash) {
        String name = HEX.formatHex(hash);
        return Path.of(FOLDER_PREFIX + name.substring(0, 2), name);
    }

    /**
     * Empty for a path that is not a datablock file.
     */
    public static Optional<byte[]> hashFromPath(Path path) {
        try {
            byte[] hash = HEX.parseHex(path.getFileName().toString());
            return hash.length > 0 && path.endsWith(filepathFromHash(hash)) ? Optional.of(hash) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "Datablock{" + HEX.formatHex(hash) + ", " + data.length + " bytes}";
    }
}
