package ch.jaldania.client.services.lifecycle;

import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.event.Observes;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the registered actions once when the daemon stops: when the CDI container shuts down, or
 * else when the JVM exits.
 */
@ApplicationScoped
public class ShutdownService {

    private final Queue<Runnable> actions = new ConcurrentLinkedQueue<>();

    @PostConstruct
    void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::runActions, "shutdown-service"));
    }

    public void onShutdown(Runnable action) {
        actions.add(action);
    }

    void onStop(@Observes @BeforeDestroyed(ApplicationScoped.class) Object ignored) {
        runActions();
    }

    private void runActions() {
        // poll hands each action to exactly one caller, so none runs twice.
        for (Runnable action = actions.poll(); action != null; action = actions.poll()) {
            new ErrorLoggingRunnable(action).run();
        }
    }
}
