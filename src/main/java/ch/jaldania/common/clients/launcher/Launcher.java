package ch.jaldania.common.clients.launcher;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Starts the programs of JaldaNia the way the platform needs it.
 */
public class Launcher {

    public static Launcher getPlatformInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }

    public static Launcher getLinuxInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }

    public List<String> getLaunchCommand(Program program, boolean background) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }

    public Optional<Process> launch(Program program, boolean background) throws IOException {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }

    public boolean isRunning(Program program) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }

    public static void awaitCompletion(Optional<Process> process) {
        throw new UnsupportedOperationException("Update download, autostart and settings (J20 to J22)");
    }
}
