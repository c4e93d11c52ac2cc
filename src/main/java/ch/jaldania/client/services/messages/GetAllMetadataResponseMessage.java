/*
 * Carries one part of a friend's metadata back to the asker, tagged with the request's correlation
 * id so that the parts of one answer can be grouped.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One part of the metadata a friend keeps for us; partNumber counts from 1 to totalNumberOfParts.
 */
public class GetAllMetadataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<Metadata> metadata;
    private final int partNumber;
    private final int totalNumberOfParts;

    @Deprecated
    public GetAllMetadataResponseMessage() {
        // Builds part 0 of 0 with no metadata and no correlation id.
        this(null, List.of(), 0, 0);
    }

    public GetAllMetadataResponseMessage(UUID correlationId, List<Metadata> metadata, int partNumber, int totalNumberOfParts) {
        this.correlationId = correlationId;
        // Copies the given list into an ArrayList of its own, so later changes to the caller's
        // list do not change the message.
        this.metadata = new ArrayList<>(metadata);
        this.partNumber = partNumber;
        this.totalNumberOfParts = totalNumberOfParts;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<Metadata> getMetadata() {
        return metadata;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public int getTotalNumberOfParts() {
        return totalNumberOfParts;
    }
}
