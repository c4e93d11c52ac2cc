/*
 * Holds one numbered part of a friend's list of datablock hashes, tagged with the request's
 * correlation id so the asker can collect all parts.
 */
package ch.jaldania.client.services.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One part of the hashes of the datablocks a friend keeps for us; partNumber counts from 1 to
 * totalNumberOfParts.
 */
public class ListDataResponseMessage extends AbstractMessage {

    private final UUID correlationId;
    private final ArrayList<byte[]> hashes;
    private final int partNumber;
    private final int totalNumberOfParts;

    @Deprecated
    public ListDataResponseMessage() {
        // Builds part 0 of 0 with no hashes and no correlation id.
        this(null, List.of(), 0, 0);
    }

    public ListDataResponseMessage(UUID correlationId, List<byte[]> hashes, int partNumber, int totalNumberOfParts) {
        this.correlationId = correlationId;
        // The list is copied, but the byte arrays inside it are the same ones the caller passed.
        this.hashes = new ArrayList<>(hashes);
        this.partNumber = partNumber;
        this.totalNumberOfParts = totalNumberOfParts;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public List<byte[]> getHashes() {
        return hashes;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public int getTotalNumberOfParts() {
        return totalNumberOfParts;
    }
}
