/*
 * Rejects HTTP requests that do not come from the loopback interface, unless the system property
 * "allow.access.from.remote" is true. It runs as a JAX-RS request filter at a priority chosen to
 * come before authentication. The per-request ServerRequest injected by the container supplies
 * both the raw path and the remote peer address. Paths under "/client-client/" skip the address
 * check entirely, and the path "/brew-coffee" is answered at once with the imATeapot status.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.routes.HttpStatus;

import io.helidon.webserver.http.ServerRequest;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(LocalHostFilter.PRE_AUTHENTICATION)
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class LocalHostFilter implements ContainerRequestFilter {

    // Run with a higher priority than authentication such that we can block access before
    // any authentication attempts are made.
    static final int PRE_AUTHENTICATION = 990;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Read once when the class loads. Boolean.parseBoolean gives true only for "true" in any case,
     * so a missing property (null) or any other text leaves remote access blocked.
     */
    private static final boolean allowAccessFromRemote = Boolean.parseBoolean(System.getProperty("allow.access.from.remote"));

    /**
     * Filled in by the container for the current request; filter depends on it for both the path
     * and the peer address.
     */
    @Context
    ServerRequest request;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // The raw path is not percent-decoded, so the prefix and equality checks below match the
        // path exactly as the client sent it.
        String path = request.path().rawPath();
        if (path.startsWith("/client-client/")) {
            return;
        } else if (path.equals(brewCoffeeForTest)) {
            requestContext.abortWith(Response.status(HttpStatus.imATeapot.getStatusCode()).build());
            return;
        }

        var remotePeer = request.remotePeer();
        // Assumes the peer address is an InetSocketAddress; any other SocketAddress type would
        // fail this cast with a ClassCastException.
        InetAddress host = ((InetSocketAddress) remotePeer.address()).getAddress();
        if (!(isLoopback(host) || allowAccessFromRemote)) {
            logger.warn("Got an unauthorized request from: " + host);
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    boolean isLoopback(InetAddress address) {
        return address.isLoopbackAddress();
    }

    static final String brewCoffeeForTest = "/brew-coffee";

    @Override
    public String toString() {
        return "LocalHostFilter{}";
    }
}
