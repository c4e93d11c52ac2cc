/*
 * Checks that the friendship poll loop keeps going while the server cannot be reached. Polling
 * starts against a port with nothing listening. A minimal HTTP server then starts on that port and
 * answers the change endpoint with an empty JSON list. The change callback must fire within 20
 * seconds, which shows the loop retried after its failures.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FriendshipServerConnectorTest {
    @Test
    void keepsPollingTheFriendshipsAfterTheServerWasDown() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port that was free a moment ago,
        // for the server started later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        var connector = new FriendshipServerConnector(new ConnectionInfo() {
            @Override
            public String getServerUrl() {
                return "http://127.0.0.1:" + port;
            }
        }, new ShutdownService());
        var changed = new CountDownLatch(1);
        // nobody listens yet: each poll fails at once
        connector.onFriendChanged(new ServerAuthenticationToken("token"), changed::countDown);
        // Lets the loop go through failed polls before anyone listens.
        Thread.sleep(1000);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Answers 200 with the two-byte body "[]", an empty list of friendships; the length passed
        // to sendResponseHeaders matches the body.
        server.createContext("/rpc/listWhenChanged2", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        server.start();
        try {
            assertTrue(changed.await(20, TimeUnit.SECONDS));
        } finally {
            // stop(0) releases the port without waiting for open exchanges.
            server.stop(0);
        }
    }
}
