/*
 * Implements AES-GCM encryption in three ways: PBKDF2 key derivation from a password and the mail
 * hash, one-shot encryption of byte arrays, and segmented streams. Every Cipher is created fresh
 * through cipher(), with the tag fixed at 16 bytes. Each encrypted segment is 16 bytes longer than
 * its plain segment, which is why decryption reads SEGMENT_LENGTH plus TAG_LENGTH bytes per
 * segment.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in GCM mode, keys from passwords by PBKDF2.
 * <p>
 * Streams are cut into segments of {@link #SEGMENT_LENGTH} plain bytes, each sealed on its own under the IV with the
 * segment number mixed into its last four bytes, so neither side ever holds a whole stream in memory. Only the last
 * segment is shorter than a full one (it may be empty), so a stream cut short fails like altered data.
 */
public class AES_256_GCM implements EncryptionStrategy {
    /**
     * Stored as the first byte of encrypted data and matched by DecryptionStrategy.getById, so it
     * must not change.
     */
    static final         byte   ID                        = 'g';
    private static final String CIPHER                    = "AES/GCM/NoPadding";
    private static final int    IV_LENGTH                 = 12;
    private static final int    TAG_LENGTH                = 16;
    private static final int    SEGMENT_LENGTH            = 64 * 1024;
    private static final int    KEY_DERIVATION_ITERATIONS = 600_000;
    private static final SecureRandom random = new SecureRandom();

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public int getInitializationVectorLength() {
        return IV_LENGTH;
    }

    @Override
    public byte[] createHash(String mail) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(mail.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate hash algorithm", e);
        }
    }

    @Override
    public SecretKey createKey(char[] password, byte[] hash) {
        try {
            // The mail hash serves as the salt; 256 is the key length in bits, giving an AES-256
            // key.
            var keySpec = new PBEKeySpec(password, hash, KEY_DERIVATION_ITERATIONS, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
            // Clears the password copy held by the spec; the caller's char array is left as it is.
            keySpec.clearPassword();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can not derive key", e);
        }
    }

    @Override
    public byte[] createInitializationVector() {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public EncryptedData encrypt(byte[] data, SecretKey key) {
        byte[] iv = createInitializationVector();
        try {
            return new EncryptedData(iv, cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] iv, byte[] encryptedData, SecretKey key) throws WrongPasswordException {
        try {
            // GCM checks the tag inside doFinal, so a wrong key and altered data both end up as
            // AEADBadTagException and are reported as a wrong password.
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encryptedData);
        } catch (AEADBadTagException e) {
            throw new WrongPasswordException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt", e);
        }
    }

    @Override
    public InputStream encrypt(byte[] iv, InputStream data, SecretKey key) {
        // For an input of exactly 2 × 65536 bytes, this yields two sealed segments of 65552 bytes
        // plus an empty final segment sealed as a bare 16-byte tag, 131120 bytes in all.
        return new SegmentedStream(data, Cipher.ENCRYPT_MODE, key, iv, SEGMENT_LENGTH);
    }

    @Override
    public InputStream decrypt(byte[] iv, InputStream encryptedData, SecretKey key) {
        return new SegmentedStream(encryptedData, Cipher.DECRYPT_MODE, key, iv, SEGMENT_LENGTH + TAG_LENGTH);
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] iv) {
        try {
            var cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * Byte.SIZE, iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can not instantiate encryption algorithm", e);
        }
    }

    private static class SegmentedStream extends InputStream {
        private final InputStream source;
        private final int mode;
        private final SecretKey key;
        private final byte[] iv;
        private final int inputSegmentLength;
        /**
         * Empty at the start, so the first read fetches a segment; position indexes into it.
         */
        private byte[] segment = new byte[0];
        private int position;
        private int segmentNumber;
        private boolean lastSegmentDone;

        SegmentedStream(InputStream source, int mode, SecretKey key, byte[] iv, int inputSegmentLength) {
            this.source = source;
            this.mode = mode;
            this.key = key;
            // Copied so later changes to the caller's array cannot alter the segment IVs.
            this.iv = iv.clone();
            this.inputSegmentLength = inputSegmentLength;
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            // Masks to 0–255 so that a byte 0xFF is not mistaken for the -1 end-of-stream value.
            return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            // A loop rather than an if, because a decrypted empty final segment yields no bytes;
            // the next pass then sees lastSegmentDone and reports end of stream.
            while (position == segment.length) {
                if (lastSegmentDone) {
                    return -1;
                }
                // readNBytes keeps reading until it has the full count or reaches the end, so a
                // short result reliably marks the final segment.
                byte[] input = source.readNBytes(inputSegmentLength);
                lastSegmentDone = input.length < inputSegmentLength;
                try {
                    // When decrypting, input cut off right after a full segment arrives here as
                    // zero bytes, which is shorter than a tag and fails, so truncation surfaces as
                    // an IOException.
                    segment = cipher(mode, key, segmentIv()).doFinal(input);
                } catch (GeneralSecurityException e) {
                    throw new IOException("Could not " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " segment " + segmentNumber, e);
                }
                segmentNumber++;
                position = 0;
            }
            int count = Math.min(length, segment.length - position);
            System.arraycopy(segment, position, buffer, offset, count);
            position += count;
            return count;
        }

        private byte[] segmentIv() {
            var segmentIv = ByteBuffer.wrap(iv.clone());
            // XORs the counter into the last four IV bytes, read big-endian: segment 0 uses the IV
            // unchanged and segment 1 flips its lowest bit. Each segment thus gets a distinct
            // nonce under the same key, and a segment moved to another position fails to decrypt.
            segmentIv.putInt(IV_LENGTH - Integer.BYTES, segmentIv.getInt(IV_LENGTH - Integer.BYTES) ^ segmentNumber);
            return segmentIv.array();
        }

        @Override
        public void close() throws IOException {
            // Closing this stream closes the source as well.
            source.close();
        }
    }
}
