/*
 * Subclasses call apiCall or apiCallOptional directly from their own methods. The name of that
 * calling method, taken from the stack, becomes the RPC name, and the arguments are serialized
 * with JsonService. The HTTP answer becomes a value, an empty Optional or a
 * ServerCallFailedException. apiCall turns an empty result into the exception, while
 * apiCallOptional passes it on. A single HttpClient from the factory is created in the constructor
 * and used for every call.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.common.services.JsonService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Calls the JaldaNia server: each call is named after the connector's method that makes it (e.g.
 * findFriend2) and POSTs its arguments as a JSON array to {@code <server url>/rpc/<method>}; the answer is
 * the JSON result. 204 and 404 mean "no result".
 */
public abstract class AbstractServerConnector {
    /**
     * The timeout used when the caller gives none: every call except the apiCall overload that
     * takes a Duration.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    private static final StackWalker STACK_WALKER = StackWalker.getInstance();

    private final ConnectionInfo connectionInfo;
    private final HttpClient httpClient;
    private final JsonService jsonService = JsonService.get();

    protected AbstractServerConnector(ConnectionInfo connectionInfo, Supplier<HttpClient> httpClientFactory) {
        this.connectionInfo = connectionInfo;
        // The factory is called only once, so every call of this connector shares the one client.
        this.httpClient = httpClientFactory.get();
    }

    /**
     * @throws ServerCallFailedException also when the server has no result
     */
    protected <T> T apiCall(Class<T> resultType, Object... arguments) {
        // The name is taken here and not inside call, because the frame count in callerMethodName
        // depends on this exact depth. A subclass that calls apiCall from a lambda or a helper
        // method sends that frame's name instead.
        String method = callerMethodName();
        return call(method, resultType, DEFAULT_TIMEOUT, arguments)
                .orElseThrow(() -> new ServerCallFailedException(method + " gave no result"));
    }

    protected <T> T apiCall(Class<T> resultType, Duration timeout, Object... arguments) {
        String method = callerMethodName();
        return call(method, resultType, timeout, arguments)
                .orElseThrow(() -> new ServerCallFailedException(method + " gave no result"));
    }

    protected <T> Optional<T> apiCallOptional(Class<T> resultType, Object... arguments) {
        return call(callerMethodName(), resultType, DEFAULT_TIMEOUT, arguments);
    }

    /**
     * The name of the method that called the apiCall method that calls this one.
     */
    private static String callerMethodName() {
        // Worked example: ApplicationServerConnector.reportCurrentIp calls apiCallOptional, which
        // calls this method. Frame 0 is callerMethodName, frame 1 is apiCallOptional and frame 2
        // is reportCurrentIp, so the POST goes to <server url>/rpc/reportCurrentIp.
        return STACK_WALKER.walk(frames -> frames.skip(2).findFirst()).orElseThrow().getMethodName();
    }

    private <T> Optional<T> call(String method, Class<T> resultType, Duration timeout, Object[] arguments) {
        // The whole argument array is sent as one JSON array, in order. For reportCurrentIp that
        // is the port followed by the token. HTTP/1.1 is requested explicitly.
        HttpRequest request = HttpRequest.newBuilder(URI.create(connectionInfo.getServerUrl() + "/rpc/" + method))
                .version(HttpClient.Version.HTTP_1_1)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(jsonService.asBytes(arguments)))
                .build();
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            // Network failures become the unchecked ServerCallFailedException, so callers of the
            // connector methods need no throws clause.
            throw new ServerCallFailedException(method + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServerCallFailedException(method + " was interrupted", e);
        }
        // For example, 200 is read into resultType, 404 gives Optional.empty(), and 500 throws
        // with the server's answer in the message.
        return switch (response.statusCode()) {
            case 200 -> jsonService.fromJson(response.body(), resultType);
            case 204, 404 -> Optional.empty();
            // The response body is added as text, so the server's error message ends up in the
            // exception message.
            default -> throw new ServerCallFailedException(method + " answered " + response.statusCode() + ": "
                                                           + new String(response.body()));
        };
    }

    public static class ServerCallFailedException extends RuntimeException {
        public ServerCallFailedException(String message) {
            super(message);
        }

        public ServerCallFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
