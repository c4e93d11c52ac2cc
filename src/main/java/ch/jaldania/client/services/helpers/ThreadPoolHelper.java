package ch.jaldania.client.services.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Executors whose threads are named after their purpose. All threads are daemon threads, except
 * those of newNonDaemonScheduler, which keep the JVM alive until the scheduler is shut down.
 */
public class ThreadPoolHelper {

    public static ScheduledExecutorService newScheduler(String name) {
        return Executors.newSingleThreadScheduledExecutor(platformThreads(name, true));
    }

    public static ScheduledExecutorService newNonDaemonScheduler(String name) {
        return Executors.newSingleThreadScheduledExecutor(platformThreads(name, false));
    }

    public static ExecutorService newVirtualThreadExecutor(String name) {
        return Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(name + "-", 0).factory());
    }

    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(platformThreads(name, true));
    }

    private static ThreadFactory platformThreads(String name, boolean daemon) {
        return Thread.ofPlatform().name(name + "-", 0).daemon(daemon).factory();
    }
}
