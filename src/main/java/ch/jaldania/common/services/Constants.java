package ch.jaldania.common.services;

import java.time.Duration;

public final class Constants {
    /**
     * The only value of type Void, for lambdas and constructors that need one.
     */
    public static final Void VOID = null;
    /**
     * How long a long poll (a when-changed call, a friend polling for messages) is held open.
     */
    public static final Duration MAX_CONNECTION_DURATION = Duration.ofSeconds(60);
    public static final String APP_VERSION = "1.0.0";

    private Constants() {
    }
}
