/*
 * Checks that a message sent over a connection polled by a friend waits for a live poll. A poll
 * cancelled before the send must not take the message; the next poll receives the bytes, and only
 * then may send return.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GetPolledFromClientConnectionTest {

    @Test
    void aMessageWaitsForTheFriendsNextPollNotForOneThatTimedOut() throws Exception {
        var connection = new GetPolledFromClientConnection(7);
        // The first poll gives up, as a timed-out one would, before anything is sent.
        connection.newPolling().cancel(true);
        var sent = CompletableFuture.runAsync(() -> {
            try {
                connection.send(new byte[]{1});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Gives send 300 ms in which it could wrongly complete by handing the bytes to the
        // cancelled poll.
        Thread.sleep(300);
        assertFalse(sent.isDone());

        assertArrayEquals(new byte[]{1}, connection.newPolling().get(5, TimeUnit.SECONDS));
        sent.get(5, TimeUnit.SECONDS);
    }
}
