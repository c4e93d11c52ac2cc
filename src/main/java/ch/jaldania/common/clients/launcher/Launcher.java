/*
 * Builds each program's command from the folder holding the daemon's jar, starts it with the
 * daemon's standard streams, finds it among running processes and waits for it to end; instances
 * come only from the static factories.
 */
package ch.jaldania.common.clients.launcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Starts the programs of JaldaNia the way the platform needs it. On Linux each program is one executable in
 * the folder of the daemon's jar: the build ships jaldania-daemon there; the updater and the browser wrapper
 * are other programs, installed beside it.
 */
public class Launcher {
    private final JaldaNiaPaths jaldaNiaPaths;
    private final Logger logger;
    private final Path installFolder;

    private Launcher(JaldaNiaPaths jaldaNiaPaths, Logger logger) {
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.logger = logger;
        try {
            // The code source location is the jar Launcher was loaded from; its parent is taken as
            // the folder where the executables are expected.
            installFolder = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not find the folder of the daemon's jar", e);
        }
    }

    public static Launcher getPlatformInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        // An unknown platform, an empty Optional, fails here just like mac or windows.
        if (Platform.getCurrent().filter(platform -> platform == Platform.linux).isEmpty()) {
            throw new IllegalStateException("No launcher for " + Platform.getCurrent());
        }
        return getLinuxInstance(jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getLinuxInstance(JaldaNiaPaths jaldaNiaPaths, Function<Class<?>, Logger> loggerFactory) {
        return new Launcher(jaldaNiaPaths, loggerFactory.apply(Launcher.class));
    }

    /**
     * On Linux a program starts the same way in the background or not.
     */
    public List<String> getLaunchCommand(Program program, boolean background) {
        return switch (program) {
            case daemon -> List.of(installFolder.resolve("jaldania-daemon").toString());
            case browserWrapper -> List.of(installFolder.resolve("jaldania-browser-wrapper").toString());
            // The updater gets the data folder as its one argument, where JaldaNiaPaths keeps the
            // downloaded update files.
            case updaterPhaseI -> List.of(installFolder.resolve("jaldania-updater").toString(), jaldaNiaPaths.getJaldaNiaFolder().toString());
        };
    }

    public Optional<Process> launch(Program program, boolean background) throws IOException {
        List<String> command = getLaunchCommand(program, background);
        logger.info("Launching " + command);
        // inheritIO sends the child's output to the daemon's own console; the result here is never
        // empty.
        return Optional.of(new ProcessBuilder(command).inheritIO().start());
    }

    public boolean isRunning(Program program) {
        String executable = getLaunchCommand(program, true).getFirst();
        // Matches any process whose command line contains the executable's path as a substring; a
        // process whose command line the OS does not report never matches.
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().commandLine().filter(line -> line.contains(executable)).isPresent());
    }

    public static void awaitCompletion(Optional<Process> process) {
        try {
            if (process.isPresent()) {
                process.get().waitFor();
            }
        } catch (InterruptedException e) {
            // The wait ends early and the interrupt flag is set again so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
