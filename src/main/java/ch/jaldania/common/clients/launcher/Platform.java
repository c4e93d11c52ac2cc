/*
 * Tells the running OS from the os.name property.
 */
package ch.jaldania.common.clients.launcher;

import java.util.Locale;
import java.util.Optional;

public enum Platform {
    linux,
    mac,
    windows;

    public static Optional<Platform> getCurrent() {
        // Lower-cased with Locale.ROOT so the user's locale cannot change letters; a missing
        // property gives empty.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("linux")) {
            return Optional.of(linux);
        } else if (osName.contains("mac")) {
            return Optional.of(mac);
        } else if (osName.contains("windows")) {
            return Optional.of(windows);
        }
        return Optional.empty();
    }
}
