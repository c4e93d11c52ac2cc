package ch.jaldania.client.services.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Asks a friend to delete metadata by id and datablocks by hash; answered by a
 * DeleteMetadataAndDataResponseMessage with the correlation id this message creates.
 */
public class DeleteMetadataAndDataMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<UUID> metadataIds;
    private final ArrayList<byte[]> dataHashes;

    @Deprecated
    public DeleteMetadataAndDataMessage() {
        this(List.of(), List.of());
    }

    public DeleteMetadataAndDataMessage(List<UUID> metadataIds, List<byte[]> dataHashes) {
        this.correlationId = UUID.randomUUID();
        this.metadataIds = new ArrayList<>(metadataIds);
        this.dataHashes = new ArrayList<>(dataHashes);
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<UUID> getMetadataIds() {
        return metadataIds;
    }

    public List<byte[]> getDataHashes() {
        return dataHashes;
    }
}
