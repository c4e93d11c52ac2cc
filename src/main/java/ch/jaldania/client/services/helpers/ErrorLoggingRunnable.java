package ch.jaldania.client.services.helpers;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs and swallows any exception of the wrapped runnable, so a scheduled task keeps being run.
 */
public class ErrorLoggingRunnable implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Runnable runnable;

    public ErrorLoggingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Exception e) {
            logger.error("Task failed: " + runnable, e);
        }
    }
}
