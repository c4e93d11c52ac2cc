package ch.jaldania.client.services.backup.deleter;

import java.util.List;
import java.util.UUID;

/**
 * Metadata and datablocks held at a friend that no remaining backup uses.
 */
public final class DanglingData {

    private final List<UUID> metadataIds;
    private final List<byte[]> dataHashes;

    public DanglingData(List<UUID> metadataIds, List<byte[]> dataHashes) {
        this.metadataIds = List.copyOf(metadataIds);
        this.dataHashes = List.copyOf(dataHashes);
    }

    public List<UUID> getMetadataIds() {
        return metadataIds;
    }

    public List<byte[]> getDataHashes() {
        return dataHashes;
    }
}
