package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.services.helpers.CrowCompletableFuture;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;

/**
 * A friend polling us: each message is the answer to one of the friend's waiting polls.
 */
public class GetPolledFromClientConnection implements Connection {

    /**
     * A friend that has no poll waiting and ended its last one longer ago than this no longer polls.
     */
    private static final Duration MAX_POLL_GAP = Duration.ofSeconds(10);
    private final long friendId;
    private final ArrayDeque<CrowCompletableFuture<byte[]>> polls = new ArrayDeque<>();
    private Instant lastPollEnded = Instant.now();
    private boolean closed;

    public GetPolledFromClientConnection(long friendId) {
        this.friendId = friendId;
    }

    /**
     * Completes with the next message sent over this connection; a cancelled polling takes none.
     */
    public synchronized CrowCompletableFuture<byte[]> newPolling() {
        CrowCompletableFuture<byte[]> polling = new CrowCompletableFuture<>();
        polls.add(polling);
        polling.whenComplete((message, failure) -> pollingEnded(polling));
        notifyAll();
        return polling;
    }

    private synchronized void pollingEnded(CrowCompletableFuture<byte[]> polling) {
        polls.remove(polling);
        lastPollEnded = Instant.now();
    }

    @Override
    public long getFriendId() {
        return friendId;
    }

    /**
     * Waits for a poll of the friend as long as the friend keeps polling.
     */
    @Override
    public synchronized void send(byte[] message) throws IOException {
        while (isOpen()) {
            CrowCompletableFuture<byte[]> polling = polls.poll();
            if (polling == null) {
                try {
                    wait(MAX_POLL_GAP.toMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for friend " + friendId + " to poll");
                }
            } else if (polling.complete(message)) {
                return;
            }
        }
        throw new IOException("Friend " + friendId + " stopped polling");
    }

    @Override
    public synchronized boolean isOpen() {
        return !closed && (!polls.isEmpty() || lastPollEnded.isAfter(Instant.now().minus(MAX_POLL_GAP)));
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized String toString() {
        return "GetPolledFromClientConnection{friendId=" + friendId + ", waitingPolls=" + polls.size() + ", closed=" + closed + '}';
    }
}
