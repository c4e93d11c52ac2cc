package ch.jaldania.common.clients.launcher;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a process started by the daemon (the updater) alive while the daemon itself stops.
 */
public class KeepProcessHierarchyAlive {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * On Linux a child process outlives the JVM that started it, so the starter only needs to run.
     */
    public static void run(Supplier<Optional<Process>> processStarter) {
        processStarter.get().filter(process -> !process.isAlive())
                .ifPresent(process -> logger.info("Process " + process.pid() + " ended with exit code " + process.exitValue()));
    }
}
