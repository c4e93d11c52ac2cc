package ch.jaldania.client.services.application.updater;

import java.util.Locale;

/**
 * The processor architecture the JVM runs on, as far as the updater needs to tell them apart.
 */
public enum HostArchitecture {
    x86_64,
    aarch64,
    other;

    public static HostArchitecture current() {
        return switch (System.getProperty("os.arch", "").toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64" -> x86_64;
            case "aarch64", "arm64" -> aarch64;
            default -> other;
        };
    }

    public static boolean currentIsAarch64() {
        return current() == aarch64;
    }
}
