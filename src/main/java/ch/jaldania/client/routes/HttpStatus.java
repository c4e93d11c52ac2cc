package ch.jaldania.client.routes;

import java.util.Arrays;

/**
 * The HTTP statuses the daemon tells apart; {@link #unknown} stands for every other one.
 */
public enum HttpStatus {
    ok(200),
    forbidden(403),
    requestTimeout(408),
    imATeapot(418),
    serviceUnavailable(503),
    unknown(-1);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static HttpStatus of(int statusCode) {
        return Arrays.stream(values()).filter(status -> status.statusCode == statusCode).findFirst().orElse(unknown);
    }
}
