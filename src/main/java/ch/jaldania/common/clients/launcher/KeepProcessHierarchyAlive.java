package ch.jaldania.common.clients.launcher;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Keeps a process started by the daemon (the updater) alive while the daemon itself stops.
 */
public class KeepProcessHierarchyAlive {

    public static void run(Supplier<Optional<Process>> processStarter) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }
}
