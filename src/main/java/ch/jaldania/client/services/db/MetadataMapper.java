package ch.jaldania.client.services.db;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.common.clients.db.entities.Metadata;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Maps backup entities to the metadata stored at a friend and back. The metadata's data is the encryption strategy
 * id, the IV and the encrypted entity.
 */
public class MetadataMapper {

    public Metadata fromEncryptedBytes(UUID id, EncryptionService.EncryptedData encryptedData) {
        byte[] iv = encryptedData.iv();
        byte[] data = encryptedData.encryptedData();
        return new Metadata(id, ByteBuffer.allocate(1 + iv.length + data.length)
                .put(encryptedData.encryptionStrategy().getId()).put(iv).put(data).array());
    }

    public EncryptionService.EncryptedData toEncryptedBytes(Metadata metadata) {
        byte[] bytes = metadata.getData();
        DecryptionStrategy decryptionStrategy = DecryptionStrategy.getById(bytes[0]);
        int dataStart = 1 + decryptionStrategy.getInitializationVectorLength();
        return new EncryptionService.EncryptedData(decryptionStrategy, Arrays.copyOfRange(bytes, 1, dataStart), Arrays.copyOfRange(bytes, dataStart, bytes.length));
    }

    /**
     * Metadata that this user's key does not decrypt gives IllegalArgumentException.
     */
    public AbstractBackupEntity toEntity(Metadata metadata, EncryptionService encryptionService) {
        return AbstractBackupEntity.fromData(metadata.getId(), encryptionService.decrypt(toEncryptedBytes(metadata)));
    }
}
